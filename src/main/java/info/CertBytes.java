package info;

/**
 * Cert bytes
 */
public class CertBytes {
    /**
     * Plain holder; the array is kept as assigned and may be null.
     */
    public byte[] data;
}
