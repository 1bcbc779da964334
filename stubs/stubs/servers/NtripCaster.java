/*
 * A replacement written for this project (not a product's server): a small NTRIP v1 caster for runs
 * and tests on 127.0.0.1. It checks the Basic credentials of "GET /<mount>" against its own account
 * file (lines "user password mountpoint"), answers "ICY 200 OK" (a wrong user or password gets
 * "401 Unauthorized" and "ERROR - Bad Password", an unknown mount the source table), then streams the
 * RTCM sample file every interval and reads the GGA lines the client uploads. It serves the library's
 * NTRIP login and the app's NetworkClient. Run alone: java stubs.servers.NtripCaster [port [data dir]].
 */
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NtripCaster implements Closeable {
    private final ServerSocket server;
    private final Path accounts;
    private final Path rtcm;
    private final long intervalMillis;
    /** GGA lines received from clients, in order. */
    public final List<String> gga = new CopyOnWriteArrayList<>();
    public boolean verbose;

    /** Listens on 127.0.0.1:port (0: a free port), with ntrip-accounts.txt and sample.rtcm of dataDir. */
    public NtripCaster(int port, Path dataDir, long intervalMillis) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.accounts = dataDir.resolve("ntrip-accounts.txt");
        this.rtcm = dataDir.resolve("sample.rtcm");
        this.intervalMillis = intervalMillis;
        daemon(this::accept, "ntrip-caster");
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** The lines of a data file split at white space; blank lines and # comments are left out. */
    static List<String[]> table(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String l : Files.readAllLines(file)) {
            l = l.replaceFirst("#.*", "").trim();
            if (!l.isEmpty()) {
                rows.add(l.split("\\s+"));
            }
        }
        return rows;
    }

    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s), "ntrip-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String head = readHead(in);
            String[] request = head.split("\r\n", 2)[0].split(" ");
            String mount = request.length > 1 ? request[1].replaceFirst("^/", "") : "";
            String credentials = "";
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("authorization: basic ")) {
                    credentials = new String(Base64.getMimeDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
                }
            }
            String answer = check(mount, credentials);
            log(s + " GET /" + mount + " -> " + answer.split("\r\n")[0]);
            out.write(answer.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            if (!answer.startsWith("ICY 200 OK")) {
                return;
            }
            daemon(() -> readGga(in), "ntrip-gga");
            while (!s.isClosed() && !server.isClosed()) {
                Thread.sleep(intervalMillis);
                out.write(Files.readAllBytes(rtcm));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            log(s + " closed: " + e.getMessage());
        }
    }

    /** "ICY 200 OK", a refusal, or the source table when no account has the mount point. */
    private String check(String mount, String credentials) throws IOException {
        boolean mountKnown = false;
        for (String[] a : table(accounts)) {
            if (a.length >= 3 && a[2].equals(mount)) {
                mountKnown = true;
                if (credentials.equals(a[0] + ":" + a[1])) {
                    return "ICY 200 OK\r\n\r\n";
                }
            }
        }
        if (mountKnown) {
            return "HTTP/1.0 401 Unauthorized\r\n\r\nERROR - Bad Password\r\n";
        }
        StringBuilder table = new StringBuilder("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n");
        for (String[] a : table(accounts)) {
            table.append("STR;").append(a[2]).append(";stub;RTCM 3.3;;2;GPS+GLO;STUB;XXX;0.00;0.00;1;0;stub;none;B;N;0;\r\n");
        }
        return table.append("ENDSOURCETABLE\r\n").toString();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && head.size() < 8192) {
            head.write(c);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private void readGga(InputStream in) {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') {
                    String l = line.toString().trim();
                    if (l.startsWith("$") && l.contains("GGA")) {
                        gga.add(l);
                        log("GGA " + l);
                    }
                    line.setLength(0);
                } else if (line.length() < 512) {
                    line.append((char) c);
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private void log(String s) {
        if (verbose) {
            System.out.println("[ntrip-caster] " + s);
        }
    }

    public static void main(String[] args) throws Exception {
        NtripCaster c = new NtripCaster(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/data"), 1000);
        c.verbose = true;
        System.out.println("NTRIP caster on 127.0.0.1:" + c.port());
        Thread.currentThread().join();
    }
}
