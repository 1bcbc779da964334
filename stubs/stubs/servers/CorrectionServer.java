/*
 * A replacement written for this project (not a product's server): the private correction server of
 * the library's binary TCP protocol (frames 7E 00 <type LE16> <length LE16> <payload>), on 127.0.0.1.
 * It sends a salt (0x65), checks the SHA-256(user, device id, salt, password) credential against its
 * own account file and answers connect (0x66) and activate (0x6A) with the account's own codes
 * (wrong user or password: 6100), answers the service query (0x69) from its services file,
 * de-scrambles each uploaded GGA and answers it with the RTCM sample frames (0x67) inside its area,
 * or 0x6B 6406 outside. Data files: accounts.txt, services.txt, area.txt, sample.rtcm, read on each use.
 * Run alone: java stubs.servers.CorrectionServer [port [data dir]].
 */
package stubs.servers;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static stubs.servers.NtripCaster.daemon;
import static stubs.servers.NtripCaster.table;

public final class CorrectionServer implements Closeable {
    public static final int OUT_OF_AREA = 6406;
    private final ServerSocket server;
    private final Path dir;
    /** GGA sentences received (de-scrambled), in order. */
    public final List<String> gga = new CopyOnWriteArrayList<>();
    public boolean verbose;

    /** Listens on 127.0.0.1:port (0: a free port) and serves the data files of dir. */
    public CorrectionServer(int port, Path dir) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.dir = dir;
        daemon(this::accept, "correction-server");
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s), "correction-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(60000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] salt = new byte[8];
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < salt.length; i++) {
                salt[i] = (byte) "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
            }
            send(out, 0x65, salt);
            String[] account = null;
            boolean active = false;
            while (true) {
                byte[] h = new byte[6];
                in.readFully(h);
                if ((h[0] & 0xff) != 0x7E) {
                    return;
                }
                byte[] p = new byte[(h[4] & 0xff) | (h[5] & 0xff) << 8];
                in.readFully(p);
                int type = (h[2] & 0xff) | (h[3] & 0xff) << 8;
                if (type == 4) {
                    account = login(p, salt);
                    int code = account == null ? 6100 : Integer.parseInt(account[2]);
                    log("login " + (account == null ? "refused" : account[0]) + " -> " + code);
                    send(out, 0x66, le(code));
                    if (code != 200) {
                        return;
                    }
                } else if (type == 5 && account != null) {
                    int code = Integer.parseInt(account[3]);
                    log("activate " + account[0] + " -> " + code);
                    send(out, 0x6A, le(code));
                    if (code != 200) {
                        return;
                    }
                    active = true;
                } else if (type == 3 && account != null) {
                    send(out, 0x69, services(account[0]));
                } else if (type == 2 && active) {
                    byte[] key = sha256(account[0].getBytes(StandardCharsets.UTF_8));
                    for (int i = 0; i < p.length; i++) {
                        p[i] ^= key[i % 32];
                    }
                    String line = new String(p, StandardCharsets.US_ASCII).trim();
                    gga.add(line);
                    log("GGA " + line);
                    if (inArea(line)) {
                        for (byte[] frame : RtcmFile.frames(dir.resolve("sample.rtcm"))) {
                            send(out, 0x67, frame);
                        }
                    } else {
                        send(out, 0x6B, le(OUT_OF_AREA));
                    }
                } else if (account == null) {
                    return;
                }
            }
        } catch (IOException e) {
            log(s + " closed: " + e.getMessage());
        }
    }

    /** Payload: userLen devLen user deviceId salt sha256; the account row when the credential matches. */
    private String[] login(byte[] p, byte[] salt) throws IOException {
        int userLen = p[0] & 0xff;
        int devLen = p[1] & 0xff;
        if (p.length != 2 + userLen + devLen + salt.length + 32) {
            return null;
        }
        String user = new String(p, 2, userLen, StandardCharsets.UTF_8);
        String device = new String(p, 2 + userLen, devLen, StandardCharsets.UTF_8);
        byte[] auth = Arrays.copyOfRange(p, p.length - 32, p.length);
        for (String[] a : table(dir.resolve("accounts.txt"))) {
            String plain = user + device + new String(salt, StandardCharsets.US_ASCII) + a[1];
            if (a[0].equals(user) && MessageDigest.isEqual(auth, sha256(plain.getBytes(StandardCharsets.UTF_8)))) {
                return a;
            }
        }
        return null;
    }

    /** code 200, count, then 32 bytes a service: type, expire, active time, active, charge, remain, status. */
    private byte[] services(String user) throws IOException {
        List<String[]> rows = table(dir.resolve("services.txt"));
        rows.removeIf(r -> !r[0].equals(user));
        ByteBuffer b = ByteBuffer.allocate(6 + 32 * rows.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(200).putShort((short) rows.size());
        for (String[] r : rows) {
            b.putShort(Short.parseShort(r[1])).putLong(Long.parseLong(r[2])).putLong(Long.parseLong(r[3]))
                    .putShort(Short.parseShort(r[4])).putShort(Short.parseShort(r[5]))
                    .putLong(Long.parseLong(r[6])).putShort(Short.parseShort(r[7]));
        }
        return b.array();
    }

    /** Whether the GGA position lies in one of the area's boxes (minLat maxLat minLon maxLon). */
    private boolean inArea(String gga) throws IOException {
        String[] f = gga.split(",");
        if (f.length < 6 || f[2].isEmpty() || f[4].isEmpty()) {
            return false;
        }
        double lat = degrees(f[2]) * (f[3].equals("S") ? -1 : 1);
        double lon = degrees(f[4]) * (f[5].equals("W") ? -1 : 1);
        for (String[] a : table(dir.resolve("area.txt"))) {
            if (lat >= Double.parseDouble(a[0]) && lat <= Double.parseDouble(a[1])
                    && lon >= Double.parseDouble(a[2]) && lon <= Double.parseDouble(a[3])) {
                return true;
            }
        }
        return false;
    }

    private static double degrees(String ddmm) {
        double v = Double.parseDouble(ddmm);
        return Math.floor(v / 100) + (v % 100) / 60;
    }

    private static void send(OutputStream out, int type, byte[] payload) throws IOException {
        byte[] f = new byte[6 + payload.length];
        f[0] = 0x7E;
        f[2] = (byte) type;
        f[3] = (byte) (type >> 8);
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        out.write(f);
        out.flush();
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String s) {
        if (verbose) {
            System.out.println("[correction-server] " + s);
        }
    }

    public static void main(String[] args) throws Exception {
        CorrectionServer c = new CorrectionServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        c.verbose = true;
        System.out.println("correction server on 127.0.0.1:" + c.port());
        Thread.currentThread().join();
    }
}
