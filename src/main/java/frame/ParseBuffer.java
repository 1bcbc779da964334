package frame;

public class ParseBuffer {
    // the cached data
    public byte[] buffer;
    // if current frame completed
    public boolean complete = false;
    // if find the frame header
    public boolean headerFound = false;
    // the frame start pos
    public int startPos = 0;
    // the frame end pos
    public int endPos = 0;
    // the postion that data end
    public int limit = 0;
    // the tail size kept when the buffer runs full
    public int keepSize = 0;
    // the length of the frame header
    public int headerLength = 0;

    /**
     * The third argument is the header length; keepSize bytes before limit survive when
     * FrameReader runs the buffer full.
     */
    public ParseBuffer(int bufferSize, int sizeToKeep, int headerLength) {
        this.keepSize = sizeToKeep;
        this.buffer = new byte[bufferSize];
        this.headerLength = headerLength;
    }
}
