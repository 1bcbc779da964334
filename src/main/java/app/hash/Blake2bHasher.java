package app.hash;

import java.util.Arrays;

/**
 * Unkeyed BLAKE2b state (RFC 7693). The caller feeds the 128-byte buffer, advances the byte
 * counter, sets finalFlag for the last block and reads chainValue after the last compress.
 */
public class Blake2bHasher {
    private static final long[] IV = {
            0x6a09e667f3bcc908L, 0xbb67ae8584caa73bL, 0x3c6ef372fe94f82bL, 0xa54ff53a5f1d36f1L,
            0x510e527fade682d1L, 0x9b05688c2b3e6c1fL, 0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L
    };

    private static final byte[][] SIGMA = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3},
            {11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4},
            {7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8},
            {9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13},
            {2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9},
            {12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11},
            {13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10},
            {6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5},
            {10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0}
    };

    private static final int ROUNDS = 12;

    public byte[] buffer = new byte[128];
    public int bufferPos;
    // 128-bit byte counter (t) and the last-block flag (f0).
    public long counterLow;
    public long counterHigh;
    public long finalFlag;
    // Working vector v of the compression function.
    public long[] internalState = new long[16];
    // Chained state h.
    public long[] chainValue = new long[8];
    // Output length in bytes, 1 to 64.
    public int digestLength;

    private final long[] m = new long[16];

    public Blake2bHasher(int digestBits) {
        if (digestBits < 8 || digestBits > 512 || digestBits % 8 != 0) {
            throw new IllegalArgumentException("BLAKE2b digest size must be 8..512 bits in steps of 8");
        }
        this.digestLength = digestBits / 8;
        reset();
    }

    /**
     * Restores the initial state: h = IV with the parameter block (no key, fanout 1, depth 1)
     * mixed into h[0]; empty buffer, zero counter and flag.
     */
    public void reset() {
        for (int i = 0; i < 8; i++) {
            chainValue[i] = IV[i];
        }
        chainValue[0] ^= 0x01010000L ^ digestLength;
        Arrays.fill(buffer, (byte) 0);
        bufferPos = 0;
        counterLow = 0L;
        counterHigh = 0L;
        finalFlag = 0L;
        Arrays.fill(internalState, 0L);
    }

    /**
     * Compression function F: mixes the 128-byte block at msg[off] into chainValue, using the
     * current counter and finalFlag.
     */
    public void compress(byte[] msg, int off) {
        for (int i = 0; i < 16; i++) {
            m[i] = littleEndianToLong(msg, off + i * 8);
        }
        long[] v = internalState;
        for (int i = 0; i < 8; i++) {
            v[i] = chainValue[i];
            v[i + 8] = IV[i];
        }
        v[12] ^= counterLow;
        v[13] ^= counterHigh;
        v[14] ^= finalFlag;

        for (int r = 0; r < ROUNDS; r++) {
            byte[] s = SIGMA[r % 10];
            mix(v, 0, 4, 8, 12, m[s[0]], m[s[1]]);
            mix(v, 1, 5, 9, 13, m[s[2]], m[s[3]]);
            mix(v, 2, 6, 10, 14, m[s[4]], m[s[5]]);
            mix(v, 3, 7, 11, 15, m[s[6]], m[s[7]]);
            mix(v, 0, 5, 10, 15, m[s[8]], m[s[9]]);
            mix(v, 1, 6, 11, 12, m[s[10]], m[s[11]]);
            mix(v, 2, 7, 8, 13, m[s[12]], m[s[13]]);
            mix(v, 3, 4, 9, 14, m[s[14]], m[s[15]]);
        }

        for (int i = 0; i < 8; i++) {
            chainValue[i] ^= v[i] ^ v[i + 8];
        }
        Arrays.fill(m, 0L);
    }

    /**
     * Writes n as 4 little-endian bytes at bs[off].
     */
    public static void intToLittleEndian(int n, byte[] bs, int off) {
        bs[off] = (byte) n;
        bs[off + 1] = (byte) (n >>> 8);
        bs[off + 2] = (byte) (n >>> 16);
        bs[off + 3] = (byte) (n >>> 24);
    }

    // Mixing function G with the BLAKE2b rotation distances 32, 24, 16 and 63.
    private static void mix(long[] v, int a, int b, int c, int d, long x, long y) {
        v[a] = v[a] + v[b] + x;
        v[d] = Long.rotateRight(v[d] ^ v[a], 32);
        v[c] = v[c] + v[d];
        v[b] = Long.rotateRight(v[b] ^ v[c], 24);
        v[a] = v[a] + v[b] + y;
        v[d] = Long.rotateRight(v[d] ^ v[a], 16);
        v[c] = v[c] + v[d];
        v[b] = Long.rotateRight(v[b] ^ v[c], 63);
    }

    private static long littleEndianToLong(byte[] bs, int off) {
        long result = 0L;
        for (int i = 7; i >= 0; i--) {
            result = (result << 8) | (bs[off + i] & 0xffL);
        }
        return result;
    }
}
