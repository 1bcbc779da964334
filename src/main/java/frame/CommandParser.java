/*
 * Finds fixed-length frames in a ParseBuffer and copies them out as text. isDone scans forward
 * from startPos for a '$' whose next 14 bytes all appear in charTable, and records headerFound and
 * endPos. Once the whole frame is cached, it sets complete. parse then copies the bytes from
 * startPos to endPos into an NmeaInfo's content. The caller fills the buffer and advances limit
 * between calls.
 */
package frame;

import info.NmeaInfo;
import parser.ParserBase;

public class CommandParser extends ParserBase {

    /**
     * Holds 1 for each byte value allowed after the '$' of a header; every other entry stays 0.
     */
    public byte[] charTable = new byte[256];

    public CommandParser() {
        // 1024-byte cache that keeps a 200-byte tail when full, with a 15-byte header, which is
        // also the full frame length here.
        buffer = new ParseBuffer(1024, 200, 15);
        charTable['$'] = 1;
        charTable['c'] = 1;
        charTable['o'] = 1;
        charTable['m'] = 1;
        charTable['a'] = 1;
        charTable['n'] = 1;
        charTable['d'] = 1;
        charTable[','] = 1;

        charTable['C'] = 1;

        charTable['O'] = 1;
        charTable['N'] = 1;
        charTable['F'] = 1;
        charTable['I'] = 1;
        charTable['G'] = 1;
    }

    @Override
    public int parse(Object dst) {
        NmeaInfo nmeaInfo = (NmeaInfo)dst;
        if (null == buffer || null == nmeaInfo) {
            return -1;
        }
        if (!buffer.complete) {
            // With no complete frame, skips one byte so the next scan searches for a header from
            // the following position.
            buffer.endPos = ++buffer.startPos;
            buffer.headerFound = false;
            return -1;
        }

        nmeaInfo.content = new String(buffer.buffer,
                buffer.startPos, buffer.endPos - buffer.startPos);

        // Clearing complete lets the next isDone call look for a new frame.
        buffer.complete = false;

        return 0;
    }

    @Override
    public boolean isDone() {
        if (null == buffer) {
            return false;
        }
        if (buffer.complete) {
            return true;
        }
        // scan the header
        if (null != buffer && !buffer.headerFound) {
            int headerLen = buffer.headerLength;
            if (!hasEnoughData()) {
                return false;
            }

            int buflen = buffer.limit;
            byte[] buf = buffer.buffer;
            int i = buffer.startPos;
            // The scan stops headerLen bytes before limit so j never reads past cached data; with
            // limit 40 and headerLen 15, the last start tried is 24.
            for (; i < buflen - headerLen; i++) {
                int headerPos = i;
                // head item 0
                if (buf[i] == '$') {
                    // head item > 0
                    int j = i + 1;
                    // Java bytes are signed, so the buf[j] >= 0 check keeps a negative value from
                    // indexing charTable.
                    while (j < i + headerLen &&
                            buf[j] >= 0 && buf[j] < charTable.length
                            && charTable[buf[j]] == 1) {
                        j++;
                    }
                    if (j == i + headerLen) {
                        // found the header
                        this.buffer.headerFound = true;
                        // startPos equals i here, because it advanced with i on every rejected
                        // byte.
                        this.buffer.endPos = headerPos + 1;
                        break;
                    }
                }

                // not the header
                buffer.startPos++;
            }

            // not the header
            if (i >= buflen - headerLen) {
                // No header was found; startPos has moved to the end of the scan, so the next call
                // resumes from there.
                return false;
            }
        }

        // wait until the whole header is cached
        if (!hasEnoughData()) {
            return false;
        }

        // the frame ends with the header
        buffer.complete = true;
        // endPos was the '$' position plus 1, so adding 14 makes the frame exactly 15 bytes; a '$'
        // at 10 gives bytes 10 to 24.
        buffer.endPos += 14;

        return true;
    }
}
