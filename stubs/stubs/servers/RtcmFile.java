/*
 * A replacement written for this project (not part of any product): reads RTCM 3 frames from the
 * sample file the replacement servers stream, checks their CRC-24Q, and (main) writes that sample.
 * The sample holds made-up frames: 1005 station position, 1008 antenna, 1033 receiver, 1230 biases.
 */
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RtcmFile {
    private RtcmFile() {
    }

    /** The frames of the file (0xD3, 10-bit length, payload, CRC-24Q); bytes that are no valid frame are skipped. */
    public static List<byte[]> frames(Path file) throws IOException {
        byte[] d = Files.readAllBytes(file);
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i + 6 <= d.length; ) {
            int n = ((d[i + 1] & 3) << 8 | d[i + 2] & 0xff) + 6;
            if ((d[i] & 0xff) == 0xD3 && i + n <= d.length && crc24q(d, i, n - 3) == ((d[i + n - 3] & 0xff) << 16
                    | (d[i + n - 2] & 0xff) << 8 | d[i + n - 1] & 0xff)) {
                out.add(Arrays.copyOfRange(d, i, i + n));
                i += n;
            } else {
                i++;
            }
        }
        return out;
    }

    public static int crc24q(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xff) << 16;
            for (int k = 0; k < 8; k++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        return crc & 0xffffff;
    }

    /** Writes the sample: java stubs.servers.RtcmFile stubs/data/sample.rtcm */
    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bits m = new Bits().put(1005, 12).put(2003, 12).put(0, 6).put(0b1110, 4)
                .put(-21487440000L, 38).put(0, 2).put(44266410000L, 38).put(0, 2).put(40446550000L, 38);
        frame(out, m);
        Bits ant = new Bits().put(1008, 12).put(2003, 12).text("ADVNULLANTENNA").put(0, 8).text("0");
        frame(out, ant);
        Bits rx = new Bits().put(1033, 12).put(2003, 12).text("ADVNULLANTENNA").put(0, 8).text("0");
        frame(out, rx.text("STUB RECEIVER").text("1.0").text("SN0001"));
        frame(out, new Bits().put(1230, 12).put(2003, 12).put(1, 1).put(0, 3).put(0b1001, 4).put(120, 16).put(-80, 16));
        Files.write(Paths.get(args.length > 0 ? args[0] : "stubs/data/sample.rtcm"), out.toByteArray());
    }

    private static void frame(ByteArrayOutputStream out, Bits payload) {
        byte[] p = payload.toBytes();
        byte[] f = new byte[p.length + 6];
        f[0] = (byte) 0xD3;
        f[1] = (byte) (p.length >> 8);
        f[2] = (byte) p.length;
        System.arraycopy(p, 0, f, 3, p.length);
        int crc = crc24q(f, 0, p.length + 3);
        f[p.length + 3] = (byte) (crc >> 16);
        f[p.length + 4] = (byte) (crc >> 8);
        f[p.length + 5] = (byte) crc;
        out.write(f, 0, f.length);
    }

    /** Big-endian bit writer. */
    private static final class Bits {
        final List<Boolean> bits = new ArrayList<>();

        Bits put(long v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                bits.add(((v >> i) & 1) != 0);
            }
            return this;
        }

        /** A count byte, then the characters. */
        Bits text(String s) {
            put(s.length(), 8);
            s.chars().forEach(c -> put(c, 8));
            return this;
        }

        byte[] toBytes() {
            byte[] b = new byte[(bits.size() + 7) / 8];
            for (int i = 0; i < bits.size(); i++) {
                if (bits.get(i)) {
                    b[i / 8] |= (byte) (0x80 >> (i % 8));
                }
            }
            return b;
        }
    }
}
