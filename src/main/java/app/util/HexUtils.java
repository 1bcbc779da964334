/*
 * Converts between byte arrays, hex text, bit fields and little-endian numbers. Bit access counts
 * bits MSB-first within each byte, so bit 0 is the top bit of data[0]. Hex output always uses two
 * lowercase digits per byte.
 */
package app.util;

public class HexUtils {
    // Writes the low bitLen bits of value, most significant first, starting at bit startBit (MSB-first within each byte).
    public static void writeBits(byte[] data, int startBit, int bitLen, int value) {
        // bitLen must be 1 to 32, or nothing is written. Worked example: writeBits on a zero byte
        // with startBit 4, bitLen 3 and value 5 (binary 101) sets bit masks 0x08 and 0x02, giving
        // 0x0A.
        int mask = 1 << (bitLen - 1);
        if (bitLen <= 0 || bitLen > 32) {
            return;
        }
        for (int i = startBit; i < startBit + bitLen; i++) {
            if ((value & mask) != 0) {
                data[i / 8] = (byte) (data[i / 8] | (1 << (7 - (i % 8))));
            } else {
                data[i / 8] = (byte) (data[i / 8] & (~(1 << (7 - (i % 8)))));
            }
            mask >>= 1;
        }
    }

    public static String toSpacedHex(byte[] array) {
        if (array == null) {
            return "NULL";
        }
        StringBuilder spacedHex = new StringBuilder();
        spacedHex.append("[");
        for (byte b : array) {
            String hexStr = Integer.toHexString(b & 255);
            if (hexStr.length() == 1) {
                hexStr = "0" + hexStr;
            }
            spacedHex.append(hexStr);
            spacedHex.append(" ");
        }
        // The trailing space after the last byte is removed, so {0x0a, 0xff} gives "[0a ff]" and
        // an empty array gives "[]".
        if (array.length > 0) {
            spacedHex.delete(spacedHex.length() - 1, spacedHex.length());
        }
        spacedHex.append("]");
        return spacedHex.toString();
    }

    // Reads bitLen bits starting at bit startBit (MSB-first within each byte) as an unsigned value.
    public static int readBits(byte[] data, int startBit, int bitLen) {
        int result = 0;
        for (int i = startBit; i < startBit + bitLen; i++) {
            // Each step shifts the result left and appends the next bit. Reading 4 bits from 0xA5
            // at bit 0 gives 1010, which is 10.
            result = (result << 1) + ((data[i / 8] >> (7 - (i % 8))) & 1);
        }
        return result;
    }

    public static String toHex(byte[] array) {
        if (array == null) {
            return "NULL";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : array) {
            String hexStr = Integer.toHexString(b & 255);
            if (hexStr.length() == 1) {
                hexStr = "0" + hexStr;
            }
            hex.append(hexStr);
        }
        return hex.toString();
    }

    public static String toHexPrefix(byte[] array, int size) {
        if (array == null || size <= 0) {
            return "NULL";
        }
        StringBuilder hex = new StringBuilder();
        // Sizes beyond the array are clamped, so only existing bytes are printed.
        if (size >= array.length) {
            size = array.length;
        }
        for (int i = 0; i < size; i++) {
            String hexStr = Integer.toHexString(array[i] & 255);
            if (hexStr.length() == 1) {
                hexStr = "0" + hexStr;
            }
            hex.append(hexStr);
        }
        return hex.toString();
    }

    public static byte[] fromHex(String hex) {
        // Expects an even-length string of hex digit pairs; each pair becomes one byte.
        byte[] raw = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            raw[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return raw;
    }

    // Interprets the bytes as a little-endian number of the requested type.
    public static <T extends Number> T toNumber(byte[] bytes, Class<T> type) {
        T value = null;
        if (bytes == null) {
            // A null array yields the Integer 9999 passed through type.cast.
            return type.cast(9999);
        }
        int bytelen = bytes.length;
        int offset = bytelen - 1;
        if (type == Integer.class) {
            int number = 0;
            int pos = offset;
            while (pos >= 0) {
                // The byte at index pos goes into bits pos*8 upward, so {0x01, 0x02} becomes
                // 0x0201 = 513. Bytes beyond the fourth are lost when the long is cast to int.
                number = (int) (number | ((((long) bytes[pos]) & 255) << (pos * 8)));
                pos--;
            }
            value = type.cast(number);
        } else if (type == Long.class) {
            int pos = offset;
            Long number = 0L;
            while (pos >= 0) {
                number = Long.valueOf(number.longValue() | ((((long) bytes[pos]) & 255) << (pos * 8)));
                pos--;
            }
            value = type.cast(number);
        } else if (type == Short.class) {
            int pos = offset;
            int number = 0;
            while (pos >= 0) {
                number = (int) (number | ((((long) bytes[pos]) & 255) << (pos * 8)));
                pos--;
            }
            // The accumulated value is truncated to its low 16 bits.
            value = type.cast((short) number);
        } else {
            throw new IllegalArgumentException("Unsupported target type: " + type.getName());
        }
        return value;
    }

    public static <T extends Number> T toNumberAt(byte[] hexBuf, int offset, int size, Class<T> type) {
        if (hexBuf == null) {
            throw new IllegalArgumentException("hexBuf cannot be null!");
        }
        // Requires size bytes available from offset; the slice is copied and decoded by toNumber.
        if (hexBuf.length - offset < size) {
            throw new IllegalArgumentException("hexBuf is not long enough!");
        }
        byte[] tmpBuf = new byte[size];
        System.arraycopy(hexBuf, offset, tmpBuf, 0, size);
        return toNumber(tmpBuf, type);
    }
}
