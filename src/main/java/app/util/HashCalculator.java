/*
 * Computes a hash of a byte array with the engine that HashComputer.create returns for
 * HashType.SHA_256, and returns it in a form that depends on which flag the engine carries. CRC,
 * Blake2b and FNV state are driven directly through the engine's public fields. The digest branch
 * uses the standard MessageDigest calls. The first half of hash feeds the message into the chosen
 * state and the second half finalizes it. The output format differs by branch: CRC, Blake2b and
 * FNV results come back as bytes of hex text, while the digest branch returns the raw digest
 * bytes.
 */
package app.util;

import app.hash.Blake2bHasher;
import app.hash.HashConstants;
import app.hash.HashComputer;

import com.tp.tpservice.utils.hash.HashType;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

public class HashCalculator {
    public HashComputer engine;

    public byte[] hash(byte[] msg) {
        try {
            // The engine is rebuilt on every call, so no hashing state carries over between
            // messages; if creation throws, the stack trace is printed and the previously stored
            // engine is used.
            engine = HashComputer.create(HashType.SHA_256);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        if (engine.isCrc) {
            engine.crc.reset();
            engine.crc.update(msg);
        } else if (engine.isBlake2b) {
            engine.blake2b.reset();
            Blake2bHasher blake = engine.blake2b;
            for (byte b : msg) {
                // Compression is deferred until the buffer is full and another byte arrives, so
                // the last block always stays buffered for the finalizing compress below. For a
                // 200-byte message, byte 129 triggers one compress at counter 128 and 72 bytes
                // remain buffered.
                int pos = blake.bufferPos;
                if (128 - pos == 0) {
                    // Buffer full: advance the 128-bit byte counter and compress the block
                    if ((blake.counterLow += 128L) == 0L) {
                        blake.counterHigh += 1L;
                    }
                    blake.compress(blake.buffer, 0);
                    Arrays.fill(blake.buffer, (byte) 0);
                    blake.buffer[0] = b;
                    blake.bufferPos = 1;
                } else {
                    blake.buffer[pos] = b;
                    pos++;
                    blake.bufferPos = pos;
                }
            }
        } else if (engine.isFnv) {
            HashConstants fnv = engine.fnvHasher;
            // The state is reset per message. An algorithm name not listed here leaves value null.
            fnv.value = null;
            switch (fnv.typeName) {
                case "FNV-1a-128":
                    fnv.value = HashConstants.FNV128_OFFSET;
                    for (byte b : msg) {
                        fnv.value = fnv.value.xor(BigInteger.valueOf(b & 0xff))
                                .multiply(HashConstants.FNV128_PRIME)
                                .mod(HashConstants.TWO_POW_128);
                    }
                    break;
                case "FNV-1a-256":
                    fnv.value = HashConstants.FNV256_OFFSET;
                    for (byte b : msg) {
                        fnv.value = fnv.value.xor(BigInteger.valueOf(b & 0xff))
                                .multiply(HashConstants.FNV256_PRIME)
                                .mod(HashConstants.TWO_POW_256);
                    }
                    break;
                case "FNV-1a-512":
                    fnv.value = HashConstants.FNV512_OFFSET;
                    for (byte b : msg) {
                        fnv.value = fnv.value.xor(BigInteger.valueOf(b & 0xff))
                                .multiply(HashConstants.FNV512_PRIME)
                                .mod(HashConstants.TWO_POW_512);
                    }
                    break;
                case "FNV-1a-1024":
                    fnv.value = HashConstants.FNV1024_OFFSET;
                    for (byte b : msg) {
                        fnv.value = fnv.value.xor(BigInteger.valueOf(b & 0xff))
                                .multiply(HashConstants.FNV1024_PRIME)
                                .mod(HashConstants.TWO_POW_1024);
                    }
                    break;
                case "FNV-1a-32":
                    fnv.value = HashConstants.FNV32_OFFSET;
                    for (byte b : msg) {
                        fnv.value = fnv.value.xor(BigInteger.valueOf(b & 0xff))
                                .multiply(HashConstants.FNV32_PRIME)
                                .mod(HashConstants.TWO_POW_32);
                    }
                    break;
                case "FNV-1a-64":
                    fnv.value = HashConstants.FNV64_OFFSET;
                    for (byte b : msg) {
                        fnv.value = fnv.value.xor(BigInteger.valueOf(b & 0xff))
                                .multiply(HashConstants.FNV64_PRIME)
                                .mod(HashConstants.TWO_POW_64);
                    }
                    break;
                default:
                    break;
            }
        } else {
            engine.digest.reset();
            engine.digest.update(msg);
        }
        HashComputer current = engine;
        if (current.isCrc) {
            long value = current.crc.getValue();
            return String.format("%08x", Long.valueOf(value)).getBytes();
        }
        if (current.isBlake2b) {
            Blake2bHasher blake = current.blake2b;
            byte[] out = new byte[64];
            // Finalize: mark last block, add the remaining bytes to the counter and compress
            blake.finalFlag = -1L;
            int pos = blake.bufferPos;
            // The leftover buffered bytes are added to the byte count, so the 200-byte example
            // reaches 128 + 72 = 200. A wrap to zero with pos > 0 carries into the high word.
            long counter = blake.counterLow = blake.counterLow + pos;
            if (pos > 0 && counter == 0L) {
                blake.counterHigh += 1L;
            }
            blake.compress(blake.buffer, 0);
            Arrays.fill(blake.buffer, (byte) 0);
            Arrays.fill(blake.internalState, 0L);
            long[] chainValue = blake.chainValue;
            // Each 64-bit chain word becomes 8 little-endian bytes: low 32 bits first, then high
            // 32 bits. Words are written only while their offset is below digestLength.
            for (int i = 0; i < chainValue.length && i * 8 < blake.digestLength; i++) {
                int offset = i * 8;
                long word = chainValue[i];
                byte[] wordBytes = new byte[8];
                Blake2bHasher.intToLittleEndian((int) (word & 0xffffffffL), wordBytes, 0);
                Blake2bHasher.intToLittleEndian((int) (word >>> 32), wordBytes, 4);
                int digestLength = blake.digestLength;
                // With digestLength 64, offset 56 is not below 56, so the else branch copies 64 -
                // 56 = 8 bytes; only a digestLength that is not a multiple of 8 gives a shorter
                // final copy.
                if (offset < digestLength - 8) {
                    System.arraycopy(wordBytes, 0, out, offset, 8);
                } else {
                    System.arraycopy(wordBytes, 0, out, offset, digestLength - offset);
                }
            }
            Arrays.fill(chainValue, 0L);
            blake.reset();
            StringBuilder builder = new StringBuilder();
            // All 64 bytes of out are rendered as 128 hex characters; bytes past digestLength stay
            // zero and still appear.
            for (int i = 0; i < 64; i++) {
                builder.append(String.format("%02x", Byte.valueOf(out[i])));
            }
            return builder.toString().getBytes();
        }
        // BigInteger.toString(16) has no zero padding, so an FNV result with leading zero nibbles
        // yields fewer characters than its width.
        return current.isFnv ? current.fnvHasher.value.toString(16).getBytes()
                : current.digest.digest();
    }
}
