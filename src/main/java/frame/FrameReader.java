package frame;

import parser.ParserBase;

import app.util.LogUtil2;

public class FrameReader {

    public ParserBase parser = null;

   /**
    * Returns 0 if any frame parsed without error, else -1. Each later frame overwrites dst, so only
    * the last remains. stream must not be null.
    */
   public int feed(byte[] stream, Object dst) {
        int ret = -1;
        if (null == parser) {
            return -1;
        }

       int leftDataLen = stream.length;
       int pos = 0;

       while (pos < leftDataLen) {
           // Feeds at most 5 bytes before each isDone check, so each step yields at most one
           // frame.
           int remain = leftDataLen - pos;
           // 5 bytes for now
           remain = remain >= 5 ? 5 : remain;
           if (null == parser.buffer || null == parser.buffer.buffer) {
               LogUtil2.log(this, "cache data error!");
               break;
           }
           // if not enough to store in the buffer
           // need to free some space
           if (parser.buffer.limit + remain >= parser.buffer.buffer.length) {

               // The >= test keeps one free byte for the 0 terminator. With keepSize 200, limit
               // 1020 and remain 5, bytes 820..1019 move to the front, then limit becomes 205.
               System.arraycopy(parser.buffer.buffer,
                       parser.buffer.limit - parser.buffer.keepSize,
                       parser.buffer.buffer,
                       0,
                       parser.buffer.keepSize);
               // cache the data
               parser.buffer.limit = parser.buffer.keepSize;
               System.arraycopy(stream,
                       pos,
                       parser.buffer.buffer,
                       parser.buffer.limit,
                       remain);
               parser.buffer.limit += remain;
               // end the string
               parser.buffer.buffer[parser.buffer.limit] = 0;
               // !!!reset to inital state!!!
               parser.buffer.endPos = 0;
               // Earlier offsets are invalid after the shift, so scanning restarts from the kept
               // tail.
               parser.buffer.startPos = 0;
               parser.buffer.headerFound = false;
               parser.buffer.complete = false;
           } else {
               // cache the data
               System.arraycopy(stream,
                       pos,
                       parser.buffer.buffer,
                       parser.buffer.limit,
                       remain);
               parser.buffer.limit += remain;
               // end the string
               parser.buffer.buffer[parser.buffer.limit] = 0;
           }

           pos += remain;
           // check if we got a complete frame
           if (parser.isDone()) {
               int parsed = parser.parse(dst);
               if (null != parser.buffer) {
                   // remain un-processed data
                   int size = parser.buffer.limit - parser.buffer.endPos;
                   // Unconsumed bytes from endPos move to the front; limit 40 and endPos 18 leave
                   // 22.
                   if (size > 0) {
                       System.arraycopy(parser.buffer.buffer,
                               parser.buffer.endPos,
                               parser.buffer.buffer,
                               0,
                               size);
                       parser.buffer.limit = size;
                   } else {
                       parser.buffer.limit = 0;
                   }
                   // !!!reset to inital state!!!
                       parser.buffer.endPos = 0;
                       parser.buffer.startPos = 0;
                       parser.buffer.headerFound = false;
                       parser.buffer.complete = false;
               }
               if (parsed == 0) {
                   ret = 0;
               }
           }


       }

       return ret;
    }
}
