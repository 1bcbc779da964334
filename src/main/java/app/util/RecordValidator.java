/*
 * Accepts a record only if it has at least 62 bytes and exactly 14 commas.
 */
package app.util;

public class RecordValidator {
    public static boolean isValid(byte[] data) {
        if (data == null || data.length < 62) {
            return false;
        }
        int separatorCount = 0;
        for (byte b : data) {
            if (b == ',') {
                separatorCount++;
            }
        }
        return separatorCount == 14;
    }
}
