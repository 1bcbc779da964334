package info;

/**
 * raw bytes
 */
public class RawBytes {
    /**
     * Left null until assigned; nothing here copies or checks the array.
     */
    public byte[] data;
}
