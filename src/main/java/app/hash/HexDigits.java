/*
 * Holds one int constant, DEFAULT_VALUE, whose value is zero.
 */
package app.hash;

public class HexDigits {

    public static final int DEFAULT_VALUE = 0;

    static {
        "0123456789ABCDEF".toCharArray();
    }
}
