/*
 * A replacement written for this project (not a product's server): the app's HTTP server on 127.0.0.1.
 * Runs and tests point the JVM's proxy settings (http.proxyHost / http.proxyPort) here, so the requests
 * for the fixed hosts in the code arrive here in absolute form and those hosts are never called. It answers:
 * - WorkActivity's calls (JSON): GET /works?equpid=, GET /goods?type=, POST /orders
 *   and GET /orders/<no> (a billing stand-in: every order stays unpaid), POST /share and GET /share/<code>
 *   (shared works kept in memory under a numeric code), GET /system-information;
 * - update checks GET .../<name>/updates: a name below the newest version of its "update" row gets
 *   {"code":"0","data":{"download_url":...}} naming a file served here, any other name {"code":"404"};
 * - downloads: GET of a path whose last segment is a "file" row: made-up bytes with Content-Length;
 * - the log upload: a multipart POST, its file stored in the upload directory, answered "code":0.
 * Rows come from app-server.txt of the data directory, read on each use.
 * Run alone: java stubs.servers.AppServer [port [data dir]].
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static stubs.servers.NtripCaster.table;

public final class AppServer implements Closeable {
    private final HttpServer server;
    private final Path data;
    private final Path uploadDir;
    private final AtomicInteger serial = new AtomicInteger(100000);
    /** Orders by number: their status ("unpaid"; only code among the tests may change it). */
    public final Map<String, String> orders = new ConcurrentHashMap<>();
    /** Shared works by code: the form fields they were shared with. */
    public final Map<String, Map<String, String>> shares = new ConcurrentHashMap<>();
    /** The requests received: method and path, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Uploaded files, as stored, in order. */
    public final List<Path> uploads = new CopyOnWriteArrayList<>();
    public boolean verbose;

    /** Listens on 127.0.0.1:port (0: a free port), with app-server.txt of dataDir; uploads go to uploadDir. */
    public AppServer(int port, Path dataDir, Path uploadDir) throws IOException {
        this.data = dataDir.resolve("app-server.txt");
        this.uploadDir = uploadDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sends this JVM's HTTP requests for other hosts here (http.proxyHost / http.proxyPort). */
    public void proxyHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            q.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        String[] seg = path.replaceFirst("^/+", "").split("/+");
        String last = seg[seg.length - 1];
        String method = ex.getRequestMethod();
        requests.add(method + " " + path);
        log(method + " " + ex.getRequestURI() + " " + q);
        String answer;
        if (type.startsWith("multipart/")) {
            json(ex, upload(body, type));
        } else if (last.equals("updates") && seg.length > 1) {
            json(ex, update(seg[seg.length - 2]));
        } else if (seg.length <= 2 && (answer = call(method + " " + seg[0] + (seg.length > 1 ? "/" : ""), last, q)) != null) {
            json(ex, answer);
        } else if (file(last) >= 0) {
            byte[] bytes = fileBytes(last, file(last));
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            json(ex, no("not found"));
        }
    }

    /** The seven calls by method and path ("GET orders/": name is the order number); null for others. */
    private String call(String call, String name, Map<String, String> q) throws IOException {
        StringBuilder rows = new StringBuilder();
        switch (call) {
            case "GET works":
                for (String[] r : rows("work")) {
                    if (r.length >= 6 && (r[1].equals("*") || r[1].equals(q.get("equpid")))) {
                        rows.append(",{\"equpid\":").append(s(q.get("equpid"))).append(",\"name\":").append(s(r[2]))
                                .append(",\"land_name\":").append(s(r[3])).append(",\"gps_mode\":").append(s(r[4]))
                                .append(",\"gps_reference_information\":").append(s(rest(r, 5))).append('}');
                    }
                }
                return list(rows, "works");
            case "GET goods":
                for (String[] r : rows("goods")) {
                    if (r.length >= 5 && r[1].equals(q.get("type"))) {
                        rows.append(",{\"id\":").append(s(r[2])).append(",\"price\":").append(r[3])
                                .append(",\"name\":").append(s(rest(r, 4))).append('}');
                    }
                }
                return list(rows, "goods");
            case "GET system-information":
                for (String[] r : rows("contact")) {
                    if (r.length >= 4) {
                        rows.append(",{\"contacts\":").append(s(r[1])).append(",\"contact_phone\":").append(s(r[2]))
                                .append(",\"remark\":").append(s(rest(r, 3))).append('}');
                    }
                }
                return list(rows, "contacts");
            case "POST orders":
                for (String[] r : rows("goods")) {
                    if (r.length >= 5 && r[2].equals(q.get("goods_id"))) {
                        String no = "SO" + serial.incrementAndGet();
                        orders.put(no, "unpaid");
                        return ok("{\"order_no\":" + s(no) + ",\"pay_url\":" + s("http://127.0.0.1:" + port() + "/pay/" + no) + "}");
                    }
                }
                return no("no such goods");
            case "GET orders/":
                return orders.containsKey(name) ? ok("{\"order_no\":" + s(name) + ",\"status\":" + s(orders.get(name)) + "}") : no("no such order");
            case "POST share":
                String code = String.valueOf(serial.incrementAndGet());
                q.put("last_edit", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
                shares.put(code, q);
                return ok("{\"share_code\":" + s(code) + "}");
            case "GET share/":
                Map<String, String> w = shares.get(name);
                if (w == null) {
                    return no("no such share code");
                }
                String shape = String.valueOf(w.get("shape"));
                return ok("{\"projid\":" + s(w.get("projid")) + ",\"shape\":" + (shape.matches("\\[[-0-9.,Ee ]*]") ? shape : "[]")
                        + ",\"userid\":" + s(w.get("equpid")) + ",\"starttime\":" + s(w.get("starttime")) + ",\"endtime\":"
                        + s(w.get("endtime")) + ",\"last_edit\":" + s(w.get("last_edit")) + ",\"coord\":" + s(w.get("coord")) + "}");
            default:
                return null;
        }
    }

    /** A download of the "update" row whose prefix starts name, when name's version is below the row's. */
    private String update(String name) throws IOException {
        for (String[] r : rows("update")) {
            if (r.length >= 4 && name.startsWith(r[1]) && older(name.substring(r[1].length()), r[2])) {
                return ok("{\"download_url\":" + s("http://127.0.0.1:" + port() + "/files/" + r[3]) + "}");
            }
        }
        return no("no update");
    }

    private String upload(byte[] body, String type) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "\r\n--" + type.replaceFirst(".*boundary=", "").replace("\"", "");
        int name = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf(boundary, start);
        if (name < 0 || start < 4 || end < 0) {
            return no("no file");
        }
        String fileName = text.substring(name + 10, text.indexOf('"', name + 10));
        Files.createDirectories(uploadDir);
        Path f = uploadDir.resolve(Paths.get(fileName).getFileName());
        Files.write(f, Arrays.copyOfRange(body, start, end));
        uploads.add(f);
        return "{\"code\":0,\"msg\":\"ok\"}";
    }

    /** Compares versions by their numbers: "1.0_20220101" is below "1.1". */
    private static boolean older(String version, String newest) {
        String[] a = version.replaceAll("^\\D+", "").split("\\D+");
        String[] b = newest.split("\\D+");
        for (int i = 0; i < b.length; i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            if (x != Long.parseLong(b[i])) {
                return x < Long.parseLong(b[i]);
            }
        }
        return false;
    }

    private long file(String name) throws IOException {
        for (String[] r : rows("file")) {
            if (r.length >= 3 && r[1].equals(name)) {
                return Long.parseLong(r[2]);
            }
        }
        return -1;
    }

    /** Made-up content: the name repeated to the size of its "file" row. */
    static byte[] fileBytes(String name, long size) {
        byte[] pattern = (name + " (stand-in content)\n").getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[(int) size];
        for (int i = 0; i < b.length; i++) {
            b[i] = pattern[i % pattern.length];
        }
        return b;
    }

    private List<String[]> rows(String kind) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String[] r : table(data)) {
            if (r[0].equals(kind)) {
                rows.add(r);
            }
        }
        return rows;
    }

    private static String rest(String[] r, int from) {
        return String.join(" ", Arrays.copyOfRange(r, from, r.length));
    }

    private static String list(StringBuilder rows, String what) {
        return rows.length() == 0 ? no("no " + what) : "{\"code\":\"0\",\"msg\":\"ok\",\"type\":\"" + what + "\",\"data\":[" + rows.substring(1) + "]}";
    }

    private static String ok(String data) {
        return "{\"code\":\"0\",\"msg\":\"ok\",\"data\":" + data + "}";
    }

    private static String no(String msg) {
        return "{\"code\":\"404\",\"msg\":" + s(msg) + "}";
    }

    /** A JSON string (null when v is null). */
    private static String s(String v) {
        return v == null ? "null" : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text != null) {
            for (String p : text.split("&")) {
                String[] kv = p.split("=", 2);
                if (kv.length == 2) {
                    m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private void json(HttpExchange ex, String answer) throws IOException {
        log("  -> " + answer);
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private void log(String s) {
        if (verbose) {
            System.out.println("[app-server] " + s);
        }
    }

    public static void main(String[] args) throws Exception {
        AppServer s = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/data"), Paths.get(System.getProperty("java.io.tmpdir"), "app-server-uploads"));
        s.verbose = true;
        System.out.println("app server on 127.0.0.1:" + s.port() + " (point http.proxyHost/http.proxyPort here)");
        Thread.currentThread().join();
    }
}
