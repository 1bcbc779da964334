package parser;

import frame.ParseBuffer;

/*
 * Processimg original data and converting to target data
 */
public abstract class ParserBase<T> {

    public ParseBuffer buffer;

    public abstract boolean isDone();

    // convert buffer from src_data to dst_data
    // it will be called after isDone() without error
    public abstract int parse(T dst);

    /**
     * True when at least headerLength bytes are cached past endPos; a null buffer never has
     * enough.
     */
    public boolean hasEnoughData() {
        if (null == buffer) {
            return false;
        }
        int freesize = buffer.limit - buffer.endPos;
        if (freesize < buffer.headerLength ) {
            return false;
        }
        return true;
    }
}
