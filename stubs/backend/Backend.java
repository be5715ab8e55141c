// Stand-in for the app's backend server (NetworkManager.BASE_URL), which can't be had here:
// a small working replacement on the JDK's HttpServer, plain JDK 17, no dependencies.
// Run it with: java stubs/backend/Backend.java PORT [SETTINGS_FILE]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Backend {
    private static final String LIMIT_REACHED = "今日次数已满";
    private static final Pattern OAID = Pattern.compile("\"oaid\"\\s*:\\s*\"([^\"]*)\"");
    private static final String[] CONFIG_KEYS = {"force_update_version", "app_version", "slide_ad_money"};

    /** Paths handled so far, e.g. "/menta", in the order they came in. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Properties settings = new Properties();
    /** Today's counts, keyed by "date kind id"; guarded by itself. */
    private final Map<String, Integer> counts = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    private Backend(int port, String settingsPath) throws IOException {
        try (Reader in = Files.newBufferedReader(Path.of(settingsPath), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/backend/Backend.java PORT [SETTINGS_FILE]");
            System.exit(2);
        }
        String settingsPath = args.length > 1 ? args[1] : "stubs/backend/backend.properties";
        Backend backend = start(Integer.parseInt(args[0]), settingsPath);
        System.out.println("backend listening on http://127.0.0.1:"
                + backend.server.getAddress().getPort() + "/api");
    }

    /** Starts a backend on 127.0.0.1:port with the given settings file. */
    public static Backend start(int port, String settingsPath) throws IOException {
        Backend backend = new Backend(port, settingsPath);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String uriPath = ex.getRequestURI().getPath();
            String path = "/" + uriPath.substring(uriPath.lastIndexOf('/') + 1);
            if (!List.of("/menta", "/right", "/sign", "/setLog").contains(path)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            requests.add(path);
            long now = System.currentTimeMillis() / 1000;
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = ex.getRequestHeaders().getFirst("Authorization");
            if (user == null || user.isEmpty()) {
                answer(ex, now, 1, "请先登录", null);
                return;
            }
            if (path.equals("/setLog")) {
                appendLog(user, form);
                answer(ex, now, 0, "ok", "{}");
                return;
            }
            String device = oaid(form.get("pass"));
            if (device == null) {
                answer(ex, now, 2, "pass invalid", null);
                return;
            }
            String today = LocalDate.ofInstant(Instant.ofEpochSecond(now), ZoneId.systemDefault()) + " ";
            if (path.equals("/menta")) {
                String deviceKey = today + "menta device " + device;
                String userKey = today + "menta user " + user;
                int countDevice;
                int countUser;
                synchronized (counts) {
                    countDevice = counts.getOrDefault(deviceKey, 0);
                    countUser = counts.getOrDefault(userKey, 0);
                    if (countDevice >= setting("max_device_slides") || countUser >= setting("max_user_slides")) {
                        countDevice = -1;
                    } else {
                        counts.put(deviceKey, countDevice + 1);
                        counts.put(userKey, countUser + 1);
                    }
                }
                if (countDevice < 0) {
                    answer(ex, now, 4, LIMIT_REACHED, null);
                } else {
                    answer(ex, now, 0, "ok", "{\"countDevice\":" + countDevice + ",\"countUser\":" + countUser
                            + ",\"config\":" + configObject() + "}");
                }
            } else if (path.equals("/right")) {
                synchronized (counts) {
                    counts.merge(today + "right device " + device, 1, Integer::sum);
                    counts.merge(today + "right user " + user, 1, Integer::sum);
                }
                answer(ex, now, 0, "ok", "{\"config\":" + configObject() + "}");
            } else {
                String userKey = today + "sign user " + user;
                int signs;
                synchronized (counts) {
                    signs = counts.getOrDefault(userKey, 0);
                    if (signs < setting("max_user_signs")) {
                        counts.put(userKey, ++signs);
                    } else {
                        signs = -1;
                    }
                }
                if (signs < 0) {
                    answer(ex, now, 4, LIMIT_REACHED, null);
                    return;
                }
                StringBuilder config = new StringBuilder("[");
                for (String key : CONFIG_KEYS) {
                    config.append(config.length() > 1 ? "," : "").append("{\"name\":").append(quote(key))
                            .append(",\"value\":").append(quote(settings.getProperty(key, ""))).append("}");
                }
                answer(ex, now, 0, "ok", "{\"user\":{\"time_sign\":\"" + now + "\",\"size_sign\":\"" + signs
                        + "\"},\"addMoney\":" + quote(settings.getProperty("addMoney", ""))
                        + ",\"config\":" + config + "]}");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    /** Splits k=v&k2=v2 at the first '=' of each part; values are URL-decoded where possible. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String part : body.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // not URL-encoded after all (e.g. a lone '%'): keep it raw
            }
            form.put(key, value);
        }
        return form;
    }

    /** Decrypts pass (Base64 of AES/ECB/PKCS5Padding) and returns its oaid, or null if invalid. */
    private String oaid(String pass) {
        if (pass == null) {
            return null;
        }
        try {
            byte[] key = settings.getProperty("aes_key", "").getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            // whitespace is dropped in case the app's Base64 wraps lines
            byte[] cipherText = Base64.getDecoder().decode(pass.replaceAll("\\s", ""));
            Matcher m = OAID.matcher(new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private void appendLog(String user, Map<String, String> form) throws IOException {
        StringBuilder line = new StringBuilder(DateTimeFormatter.ISO_LOCAL_DATE_TIME
                .format(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS))).append(" user=").append(user);
        form.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
        String text = line.toString().replace("\r", "\\r").replace("\n", "\\n") + System.lineSeparator();
        Path file = Path.of(settings.getProperty("log_file", "target/backend-setlog.log"));
        synchronized (this) {
            if (file.toAbsolutePath().getParent() != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
            }
            Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private int setting(String key) {
        return Integer.parseInt(settings.getProperty(key, "0").trim());
    }

    private String configObject() {
        StringBuilder json = new StringBuilder("{");
        for (String key : CONFIG_KEYS) {
            json.append(json.length() > 1 ? "," : "").append(quote(key)).append(':')
                    .append(quote(settings.getProperty(key, "")));
        }
        return json.append('}').toString();
    }

    private static void answer(HttpExchange ex, long now, int errcode, String errMsg, String data) throws IOException {
        byte[] body = ("{\"errcode\":" + errcode + ",\"errMsg\":" + quote(errMsg) + ",\"now\":" + now
                + ",\"data\":" + (data == null ? "null" : data) + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
