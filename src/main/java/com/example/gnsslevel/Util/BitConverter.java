package com.example.gnsslevel.Util;

/**
 * Byte array and number conversions for the IMU board frames (FMIMUHelper). Every value is
 * little-endian (lowest byte first), like the frame length and the E0 integers.
 */
public class BitConverter {

    /**
     * Reads an unsigned 32-bit value from 4 bytes at index. Bytes FF FF FF FF give 4294967295.
     */
    public static long toLong(byte[] bytes, int index) {
        return ((long) bytes[index] & 0xFF)
                | (((long) bytes[index + 1] & 0xFF) << 8)
                | (((long) bytes[index + 2] & 0xFF) << 16)
                | (((long) bytes[index + 3] & 0xFF) << 24);
    }

    /**
     * Reads a 64-bit IEEE double from 8 bytes at index.
     */
    public static double toDouble(byte[] bytes, int index) {
        long bits = 0;
        for (int i = 7; i >= 0; i--) {
            bits = (bits << 8) | ((long) bytes[index + i] & 0xFF);
        }
        return Double.longBitsToDouble(bits);
    }

    /**
     * Reads a 32-bit IEEE float from 4 bytes at index. 00 00 80 3F gives 1.0.
     */
    public static float toFloat(byte[] bytes, int index) {
        return Float.intBitsToFloat((int) toLong(bytes, index));
    }

    public static float toFloat(byte[] bytes) {
        return toFloat(bytes, 0);
    }

    /**
     * The low 32 bits of value as 4 bytes, matching the 4-byte slots of the command payload.
     * 1 gives 01 00 00 00 and -1 gives FF FF FF FF.
     */
    public static byte[] getBytes(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * The 4 bytes of an IEEE float. 1.0f gives 00 00 80 3F.
     */
    public static byte[] getBytes(float value) {
        return getBytes((long) Float.floatToIntBits(value));
    }
}
