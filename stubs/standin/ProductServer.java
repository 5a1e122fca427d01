// A small stand-in for the product's server (licence, store info, picture upload, model download), written for this project so the library and its tests run without the real server; as a licence server it always refuses.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the middleware's server API on 127.0.0.1 from a folder: licence requests are always
 * refused with code "403", store info is kept in memory, uploaded pictures go to folder/uploads
 * and folder/files is served under /files/.
 */
public class ProductServer {
    private static final String REFUSED = "{\"data\":{\"code\":\"403\",\"msg\":\"device not authorised\"}}";
    private static final String OK = "{\"data\":{\"code\":\"200\"}}";
    private static final String BAD_REQUEST = "{\"data\":{\"code\":\"400\"}}";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File uploads;
    private final File files;
    private Map<String, String> storeInfo = new LinkedHashMap<>();

    private ProductServer(File folder) throws IOException {
        uploads = new File(folder, "uploads");
        files = new File(folder, "files");
        uploads.mkdirs();
        files.mkdirs();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "product-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static ProductServer start(File folder) throws IOException {
        return new ProductServer(folder);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public File uploads() {
        return uploads;
    }

    public File files() {
        return files;
    }

    public synchronized Map<String, String> storeInfo() {
        return new LinkedHashMap<>(storeInfo);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] body = readAll(exchange.getRequestBody());
            if (post && (path.equals("/api/device/info") || path.equals("/api/device/activate")
                    || path.equals("/api/device/unbind"))) {
                answer(exchange, REFUSED);
            } else if (post && path.equals("/api/store/update")) {
                answer(exchange, updateStoreInfo(body) ? OK : BAD_REQUEST);
            } else if (post && path.equals("/api/picture/upload")) {
                answer(exchange, savePicture(exchange.getRequestURI().getRawQuery(), body) ? OK : BAD_REQUEST);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | RuntimeException e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException ignored) {
                // the answer had already started
            }
        } finally {
            exchange.close();
        }
    }

    private boolean updateStoreInfo(byte[] body) {
        JsonElement json;
        try {
            json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return false;
        }
        if (!json.isJsonObject()) {
            return false;
        }
        Map<String, String> kept = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && ((JsonPrimitive) value).isString()) {
                kept.put(entry.getKey(), value.getAsString());
            }
        }
        synchronized (this) {
            storeInfo = kept;
        }
        return true;
    }

    private boolean savePicture(String query, byte[] body) throws IOException {
        String name = query(query).get("name");
        if (name == null) {
            return false;
        }
        name = name.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).replace("..", "_");
        if (name.isEmpty() || name.indexOf('\0') >= 0) {
            return false;
        }
        uploads.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(uploads, name + ".png"))) {
            out.write(body);
        }
        return true;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File root = files.getCanonicalFile();
        File file = name.isEmpty() || name.indexOf('\0') >= 0 ? null : new File(root, name).getCanonicalFile();
        if (file == null || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // skip a badly encoded pair
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
