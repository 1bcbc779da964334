package app.util;

/**
 * Holds one byte array with the time it was stored. Readers check its age through isFresh before
 * using it.
 */
public class ExpiringBytes {
    public long timestamp;
    public byte[] data;

    public synchronized void store(byte[] data) {
        this.data = data;
        // The timestamp is taken after the data is set, both under the same lock.
        this.timestamp = System.currentTimeMillis();
    }

    // Clears the data once it is older than ten minutes; returns true while it is still fresh.
    public synchronized boolean isFresh() {
        boolean isExpired = System.currentTimeMillis() - timestamp > 600000L;
        if (isExpired) {
            data = null;
        }
        return !isExpired;
    }

    public synchronized byte[] getData() {
        return data;
    }
}
