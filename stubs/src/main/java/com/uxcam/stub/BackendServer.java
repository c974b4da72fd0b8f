/*
 * Stand-in for the SDK's backend (the real service cannot be had here).
 * Answers, on 127.0.0.1 only:
 *   POST /webservices/v2/verifyapp   -> account settings from a JSON file (+ verify_status, app_device_id, user_id)
 *                                       or {"verify_status":false} if app_key does not match
 *   POST /webservices/v3/uploaddata  -> stores file part under <storeDir>/uploaddata/,  replies {"status":true}
 *   POST /webservices/v2/uploadvideo -> stores file part under <storeDir>/uploadvideo/, replies {"video_upload_status":true}
 * Bodies may be application/x-www-form-urlencoded or multipart/form-data. Other paths: 404.
 * Run: java stubs/src/main/java/com/uxcam/stub/BackendServer.java <port> <settings.json> <storeDir>
 * In tests: BackendServer.start(0, settingsFile, storeDir), then url(), uploads(), verifications(), stop().
 */
package com.uxcam.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public final class BackendServer {

    public static final class Upload {
        public final String path;
        public final Map<String, String> fields;
        public final File file;

        Upload(String path, Map<String, String> fields, File file) {
            this.path = path;
            this.fields = Collections.unmodifiableMap(fields);
            this.file = file;
        }

        @Override
        public String toString() { return path + " " + fields + " " + file; }
    }

    private static final String STR = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern APP_KEY = Pattern.compile("\"app_key\"\\s*:\\s*" + STR);

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final File settingsFile;
    private final File storeDir;
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> verifications = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    private final AtomicInteger deviceCounter = new AtomicInteger();

    private BackendServer(int port, File settingsFile, File storeDir) throws IOException {
        this.settingsFile = settingsFile;
        this.storeDir = storeDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static BackendServer start(int port, File settingsFile, File storeDir) throws IOException {
        BackendServer server = new BackendServer(port, settingsFile, storeDir);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** The fields of each verification request, in arrival order. */
    public List<Map<String, String>> verifications() {
        synchronized (verifications) {
            return new ArrayList<>(verifications);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            boolean known = path.equals("/webservices/v2/verifyapp") || path.equals("/webservices/v3/uploaddata")
                    || path.equals("/webservices/v2/uploadvideo");
            if (!known || !"POST".equals(ex.getRequestMethod())) {
                reply(ex, known ? 405 : 404, "{\"error\":\"" + (known ? "method" : "not found") + "\"}");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> fields = new LinkedHashMap<>();
            Object[] filePart = new Object[2];
            Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
            if (type.toLowerCase().startsWith("multipart/") && b.find()) {
                parseMultipart(body, b.group(1), fields, filePart);
            } else {
                parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), fields);
            }
            if (path.endsWith("verifyapp")) {
                verifications.add(fields);
                reply(ex, 200, verify(fields));
                return;
            }
            String dirName = path.substring(path.lastIndexOf('/') + 1);
            File stored = null;
            if (filePart[0] != null) {
                File dir = new File(storeDir, dirName);
                dir.mkdirs();
                stored = new File(dir, sanitize((String) filePart[0]));
                Files.write(stored.toPath(), (byte[]) filePart[1]);
            }
            uploads.add(new Upload(path, fields, stored));
            reply(ex, 200, dirName.equals("uploaddata") ? "{\"status\":true}" : "{\"video_upload_status\":true}");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "{\"error\":\"internal\"}");
        }
    }

    private String verify(Map<String, String> fields) throws IOException {
        String json = Files.readString(settingsFile.toPath()).trim();
        Matcher keyMatch = APP_KEY.matcher(json);
        boolean found = false;
        while (!found && keyMatch.find()) found = depth(json, keyMatch.start()) == 1;
        if (!found || !keyMatch.group(1).equals(fields.get("app_key"))) {
            return "{\"verify_status\":false}";
        }
        int start = keyMatch.start(), end = keyMatch.end();
        Matcher before = Pattern.compile(",\\s*$").matcher(json.substring(0, start));
        if (json.substring(end).matches("(?s)\\s*,.*")) end = json.indexOf(',', end) + 1;
        else if (before.find()) start = before.start();
        json = json.substring(0, start) + json.substring(end);
        String device = String.valueOf(fields.get("device_id"));
        String id = deviceIds.computeIfAbsent(device, d -> "d" + deviceCounter.incrementAndGet());
        String rest = json.substring(json.indexOf('{') + 1);
        return "{\"verify_status\":true,\"app_device_id\":\"" + id + "\",\"user_id\":\"u" + id.substring(1) + "\""
                + (rest.trim().startsWith("}") ? "" : ",") + rest;
    }

    private static int depth(String json, int upTo) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < upTo; i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
        }
        return depth;
    }

    private static void parseUrlEncoded(String body, Map<String, String> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Object[] file) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 2 > body.length || (body[pos] == '-' && body[pos + 1] == '-')) return;
            int headStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headStart < 2 || headEnd < 0) return;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) return;
            String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher name = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"").matcher(headers);
            if (fileName.find()) {
                if (file[0] == null) {
                    file[0] = fileName.group(1);
                    file[1] = content;
                }
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String sanitize(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return base.isEmpty() || base.equals(".") || base.equals("..") ? "upload.bin" : base;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: BackendServer <port> <settings.json> <storeDir>");
            System.exit(2);
        }
        File store = new File(args[2]).getAbsoluteFile();
        BackendServer server = start(Integer.parseInt(args[0]), new File(args[1]), store);
        System.out.println("Backend stand-in listening on " + server.url());
        System.out.println("Storing uploads in " + store);
    }
}
