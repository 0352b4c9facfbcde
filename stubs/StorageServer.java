/*
 * Stand-in for the storage server on the home computer, for tries and tests on this machine. Each
 * folder given stands for one backup drive; a missing folder is an unplugged drive. It serves the
 * calls of Api.kt: ping, device hello, check of hashes and upload of raw bytes.
 * Start: java stubs/StorageServer.java PORT CODE DRIVE_DIR...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageServer {
    /** Each device's last hello, as sent. */
    public final Map<String, String> hellos = new ConcurrentHashMap<>();
    public final HttpServer http;
    private final String code;
    private final List<File> drives = new ArrayList<>();

    public StorageServer(int port, String code, String... drives) throws IOException {
        this.code = code;
        for (String d : drives) this.drives.add(new File(d));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String link() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/#code=" + code;
    }

    public static void main(String[] args) throws IOException {
        String[] drives = java.util.Arrays.copyOfRange(args, 2, args.length);
        System.out.println(new StorageServer(Integer.parseInt(args[0]), args[1], drives).link());
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            byte[] body = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath();
            if (!code.equals(x.getRequestHeaders().getFirst("X-Pairing-Code"))) {
                reply(x, 401, "{\"error\": \"Wrong pairing code\"}");
            } else if (path.equals("/api/ping")) {
                reply(x, 200, "{\"drive\": " + drives.stream().anyMatch(File::isDirectory) + "}");
            } else if (path.equals("/api/device/hello")) {
                String json = new String(body, StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"device\":\"([^\"]*)\"").matcher(json);
                String device = m.find() ? m.group(1) : "?";
                hellos.put(device, json);
                System.out.println("hello from " + device + ": " + json);
                reply(x, 200, "{\"ok\": true}");
            } else if (path.equals("/api/check")) {
                Map<String, Integer> held = held();
                StringBuilder copies = new StringBuilder();
                Matcher m = Pattern.compile("\"([0-9a-f]{64})\"")
                    .matcher(new String(body, StandardCharsets.UTF_8));
                while (m.find()) {
                    copies.append(copies.length() == 0 ? "" : ", ").append('"').append(m.group(1))
                        .append("\": ").append(held.getOrDefault(m.group(1), 0));
                }
                reply(x, 200, "{\"copies\": {" + copies + "}, \"need\": " + drives.size() + "}");
            } else if (path.equals("/api/upload")) {
                upload(x, body);
            } else {
                reply(x, 404, "{\"error\": \"No such call\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void upload(HttpExchange x, byte[] body) throws Exception {
        String hash = sha256(body);
        if (!hash.equals(x.getRequestHeaders().getFirst("X-Sha256"))) {
            reply(x, 400, "{\"error\": \"The file arrived damaged\"}");
            return;
        }
        Map<String, String> q = new HashMap<>();
        for (String p : x.getRequestURI().getRawQuery().split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String status = "exists";
        int copies = 0;
        for (File drive : drives) {
            if (!drive.isDirectory()) continue;
            if (!hashes(drive).contains(hash)) {
                File dir = new File(drive, q.get("device"));
                File f = new File(dir, new File(q.get("name")).getName());
                if (f.exists()) f = new File(dir, hash.substring(0, 8) + "-" + f.getName());
                dir.mkdirs();
                Files.write(f.toPath(), body);
                status = "saved";
            }
            copies++;
        }
        reply(x, 200, "{\"status\": \"" + status + "\", \"copies\": " + copies + "}");
    }

    /** hash -> number of present drives holding a file with it. */
    private Map<String, Integer> held() throws Exception {
        Map<String, Integer> held = new HashMap<>();
        for (File drive : drives) {
            for (String h : hashes(drive)) held.merge(h, 1, Integer::sum);
        }
        return held;
    }

    private static java.util.Set<String> hashes(File drive) throws Exception {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (!drive.isDirectory()) return out;
        try (var files = Files.walk(drive.toPath())) {
            for (var p : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator) {
                out.add(sha256(Files.readAllBytes(p)));
            }
        }
        return out;
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", v));
        return s.toString();
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
    }
}
