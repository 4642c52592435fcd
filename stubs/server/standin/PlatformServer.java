/*
 * The platform's stand-in server (see STANDIN in the README). The SDK's game server, sign-in
 * service and billing service are not rebuilt: this plain server answers their paths on the four
 * host names that stubs/hosts points at 127.0.0.2, over http on port 80 and https on port 443. It
 * computes each answer from the request, its data file (platform.json) and what it issued before.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {
    public static final String ADDRESS = "127.0.0.2";
    static final String PAGES = "http://m.gameapi.example";
    static final String CALLBACK = "http://api.sdkservice.example/openapi/oauth-callback.html";

    private final JSONObject data;
    private final HttpServer http;
    private final HttpsServer https;

    /** Sessions by state; false once the session has ended. */
    private final Map<String, Boolean> live = new HashMap<>();
    private final Map<String, JSONObject> sessionAccount = new HashMap<>();
    /** Pay tokens issued, with the uid each was issued for. */
    private final Map<String, String> payTokens = new HashMap<>();
    /** Each request's path, scheme and form, in order. */
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private PlatformServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/standin/platform.json")), StandardCharsets.UTF_8));
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
        http.createContext("/", handler);
        https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
    }

    /** Starts the stand-in on 127.0.0.2, ports 80 and 443. */
    public static PlatformServer start() throws Exception {
        PlatformServer server = new PlatformServer();
        server.http.start();
        server.https.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The forms of the requests received on a path, in order. */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (requests) {
            for (Map<String, String> form : requests) {
                if (path.equals(form.get(":path"))) {
                    found.add(form);
                }
            }
        }
        return found;
    }

    /** The server's key store, made by the build, is also the test JVM's trust store. */
    public static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(exchange);
            form.put(":path", path);
            form.put(":scheme", exchange instanceof HttpsExchange ? "https" : "http");
            requests.add(form);
            Object answer = answer(path, form, exchange);
            if (answer instanceof JSONObject) {
                reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof String) {
                reply(exchange, 200, "text/html; charset=utf-8",
                        ((String) answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private synchronized Object answer(String path, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        switch (path) {
            case "/openapi/game-config.html":
                return gameConfig(form);
            case "/openapi/oauth.html":
                return validate(form);
            case "/openapi/oauth-login.html":
                return "<html><body><form method=\"post\" action=\"" + CALLBACK + "\">"
                        + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                        + "<input type=\"submit\" value=\"登录\"/></form></body></html>";
            case "/openapi/oauth-callback.html":
                return login(form);
            case "/openapi/oauth-out.html":
                return logout(form);
            case "/openapi/oauth-migrate.html":
                return loginBy("old_token", form.get("accessToken"));
            case "/openapi/oauth-getInfoByRefresh.html":
                return loginBy("refresh_token", form.get("refresh_token"));
            case "/openapi/oauth-BindPhone.html":
                return accountPage(form, "bind-phone");
            case "/openapi/oauth-ChangePassword.html":
                return accountPage(form, "change-password");
            case "/openapi/bind-phone.html":
            case "/openapi/change-password.html":
                return accountForm(path, form, exchange);
            case "/openapi/pay.html":
                return payToken(form);
            case "/openapi/debug-payApi.html":
                return testPayment(form);
            case "/openapi/balance.html":
                return balance(form);
            case "/openapi/upgrade-check.html":
                return upgradeCheck(form);
            case "/openapi/collect.html":
                return result("100", "recorded");
            case "/store.html":
                return "<html><body><h1>游戏商店</h1></body></html>";
            default:
                if (path.startsWith("/files/")) {
                    sendFile(path.substring("/files/".length()), exchange);
                    return null;
                }
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return null;
        }
    }

    private JSONObject game(Map<String, String> form) throws JSONException {
        String device = form.get("device");
        if (device == null) {
            return null;
        }
        return data.getJSONObject("games").optJSONObject(new JSONObject(device).optString("GAME_KEY"));
    }

    private JSONObject gameConfig(Map<String, String> form) throws JSONException {
        JSONObject game = game(form);
        if (game == null) {
            return result("86", null).put("message", "unknown game");
        }
        JSONObject config = new JSONObject(game.toString());
        config.remove("update_versioncode");
        config.remove("installed_versions");
        config.remove("update_registered");
        config.put("game_store_url", PAGES + "/store.html");
        return result("100", config);
    }

    private JSONObject validate(Map<String, String> form) throws JSONException {
        if (game(form) == null) {
            return result("86", null).put("message", "unknown game");
        }
        String state = form.get("state");
        Boolean isLive = state == null ? null : live.get(state);
        if (isLive == null) {
            return result("99", PAGES + "/openapi/oauth-login.html");
        }
        if (!isLive) {
            return result("98", PAGES + "/openapi/oauth-login.html");
        }
        return result("100", userResult(state));
    }

    private JSONObject account(String field, String value) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; value != null && i < accounts.length(); i++) {
            if (value.equals(accounts.getJSONObject(i).getString(field))) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private String startSession(JSONObject account) {
        String state = UUID.randomUUID().toString().replace("-", "");
        live.put(state, true);
        sessionAccount.put(state, account);
        return state;
    }

    private JSONObject userResult(String state) throws JSONException {
        JSONObject account = sessionAccount.get(state);
        JSONObject user = new JSONObject();
        user.put("state", state);
        user.put("code", state.substring(0, 8));
        for (String field : new String[] {"uid", "username", "nick", "bindedphone", "avatar_middle",
                "account_type"}) {
            user.put(field, account.getString(field));
        }
        user.put("access_token", "at-" + state);
        return user;
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject account = account("username", form.get("username"));
        if (account == null || !account.getString("password").equals(form.get("password"))) {
            return result("97", null).put("message", "wrong username or password");
        }
        return result("100", userResult(startSession(account)));
    }

    private JSONObject loginBy(String field, String token) throws JSONException {
        JSONObject account = account(field, token);
        if (account == null) {
            return result("96", null).put("message", "unknown " + field);
        }
        return result("100", userResult(startSession(account)));
    }

    private JSONObject logout(Map<String, String> form) throws JSONException {
        Boolean isLive = live.get(form.get("state"));
        if (isLive == null) {
            return result("95", null).put("message", "unknown session");
        }
        live.put(form.get("state"), false);
        return result("100", String.valueOf(isLive));
    }

    private boolean isLive(String state) {
        return state != null && Boolean.TRUE.equals(live.get(state));
    }

    private JSONObject accountPage(Map<String, String> form, String page) throws JSONException {
        if (!isLive(form.get("state"))) {
            return result("98", null).put("message", "session expired");
        }
        return result("100", PAGES + "/openapi/" + page + ".html?state=" + form.get("state"));
    }

    /** The bind-phone and change-password pages: a form, and its post. */
    private String accountForm(String path, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        String state = form.get("state");
        if (!isLive(state)) {
            return "<html><body>{\"error\":\"invalid_request\",\"error_description\":\"session expired\"}"
                    + "</body></html>";
        }
        boolean bind = path.contains("bind-phone");
        String field = bind ? "phone" : "password";
        if (!"POST".equals(exchange.getRequestMethod())) {
            return "<html><body><form method=\"post\" action=\"" + path + "?state=" + state + "\">"
                    + "<input name=\"" + field + "\"/><input type=\"submit\"/></form></body></html>";
        }
        sessionAccount.get(state).put(bind ? "bindedphone" : "password", form.get(field));
        exchange.getResponseHeaders().add("Location", PAGES + path + "?state=" + state + "&result=success");
        reply(exchange, 302, "text/plain", new byte[0]);
        return null;
    }

    private JSONObject payToken(Map<String, String> form) throws JSONException {
        if (!isLive(form.get("state"))) {
            return new JSONObject().put("code", 98).put("message", "session expired");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        payTokens.put(token, sessionAccount.get(form.get("state")).getString("uid"));
        return new JSONObject().put("code", 100).put("result", new JSONObject().put("token", token));
    }

    /** Checks the pay token and the signature of a test payment, and records it. */
    private JSONObject testPayment(Map<String, String> form) throws IOException, JSONException {
        String token = form.get("token");
        String uid = form.get("uid");
        String signed = form.get("game_union") + "77" + form.get("pay_money") + form.get("mark")
                + uid + URLEncoder.encode(form.get("uname"), "UTF-8") + token;
        String base64 = Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8));
        if (!md5(base64.getBytes(StandardCharsets.UTF_8)).substring(8, 24).equals(form.get("sdk_sign"))) {
            return result("92", null).put("message", "signature mismatch");
        }
        if (!uid.equals(payTokens.get(token))) {
            return result("91", null).put("message", "pay token not issued for this uid");
        }
        payTokens.remove(token);
        return result("100", null).put("message", "测试充值成功：" + form.get("pay_money"));
    }

    private JSONObject balance(Map<String, String> form) throws JSONException {
        for (Map.Entry<String, JSONObject> session : sessionAccount.entrySet()) {
            if (isLive(session.getKey()) && ("at-" + session.getKey()).equals(form.get("access_token"))
                    && session.getValue().getString("uid").equals(form.get("uid"))) {
                return result("100", session.getValue().getString("balance"));
            }
        }
        return result("98", null).put("message", "access token is invalid or expired");
    }

    private JSONObject upgradeCheck(Map<String, String> form) throws IOException, JSONException {
        JSONObject game = game(form);
        if (game == null || !game.optBoolean("update_registered", true)) {
            return result("86", new JSONObject().put("message", "game not registered"))
                    .put("message", "unknown game");
        }
        JSONObject update = data.getJSONObject("update");
        int latest = game.getInt("update_versioncode");
        int installed = Integer.parseInt(form.get("versioncode"));
        if (latest <= installed) {
            return result("101", null).put("message", "already the newest version");
        }
        String packag = update.getString("packag");
        byte[] apk = packageBytes(latest);
        JSONObject result = new JSONObject(update.toString());
        result.put("versioncode", latest);
        result.put("is_compel", game.optInt("is_compel"));
        result.put("md5_file", md5(apk));
        result.put("size", megabytes(apk.length));
        result.put("size_byte", apk.length);
        result.put("downurl", PAGES + "/files/" + packag + "-" + latest + ".apk");
        result.put("patch", "");
        JSONArray held = game.optJSONArray("installed_versions");
        for (int i = 0; held != null && i < held.length(); i++) {
            if (held.getInt(i) == installed) {
                byte[] patch = Bsdiff.make(packageBytes(installed), apk);
                result.put("patch", PAGES + "/files/" + packag + "-" + installed + "-" + latest + ".patch");
                result.put("patchSize", megabytes(patch.length));
                result.put("patchMd5", md5(patch));
            }
        }
        return result("100", result).put("message", "new version " + update.getString("version"));
    }

    /** The packages made so far in this JVM, by version code. */
    private static final Map<Integer, byte[]> packages = new HashMap<>();

    /**
     * The package of a version: a real APK of the update's package with that version code and
     * name "<code>.0", packaged by Debian's aapt (its -I from -Dframework.res) around one stored
     * asset of bytes made from the version code, a little longer each version.
     */
    public byte[] packageBytes(int versioncode) throws IOException, JSONException {
        synchronized (packages) {
            if (!packages.containsKey(versioncode)) {
                packages.put(versioncode, aapt(versioncode));
            }
            return packages.get(versioncode);
        }
    }

    private byte[] aapt(int versioncode) throws IOException, JSONException {
        byte[] bytes = new byte[data.getJSONObject("update").getInt("size_byte") + 512 * versioncode];
        long seed = versioncode;
        for (int i = 0; i < bytes.length; i++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            bytes[i] = (byte) (i % 7 == 0 ? seed >>> 56 : i);
        }
        Path dir = Files.createTempDirectory("standin-apk");
        Files.createDirectory(dir.resolve("assets"));
        Files.write(dir.resolve("assets/data.bin"), bytes);
        Files.write(dir.resolve("AndroidManifest.xml"), ("<manifest package=\""
                + data.getJSONObject("update").getString("packag") + "\"><application /></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml",
                "-A", "assets", "-0", "bin", "--version-code", String.valueOf(versioncode),
                "--version-name", versioncode + ".0", "-I", System.getProperty("framework.res"),
                "-F", "update.apk").directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (aapt.waitFor() != 0) {
                throw new IOException("aapt failed: " + output);
            }
            return Files.readAllBytes(dir.resolve("update.apk"));
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            for (String name : new String[] {"assets/data.bin", "assets", "AndroidManifest.xml",
                    "update.apk", ""}) {
                Files.deleteIfExists(dir.resolve(name));
            }
        }
    }

    private boolean held(String version) throws JSONException {
        JSONArray held = data.getJSONObject("update").getJSONArray("versions_held");
        for (int i = 0; i < held.length(); i++) {
            if (String.valueOf(held.getInt(i)).equals(version)) {
                return true;
            }
        }
        return false;
    }

    /** Serves the held versions' packages and the patches between them, from a Range offset. */
    private void sendFile(String name, HttpExchange exchange) throws IOException, JSONException {
        String[] parts = name.replace(".apk", "").replace(".patch", "").split("-");
        byte[] bytes = null;
        if (!name.startsWith(data.getJSONObject("update").getString("packag") + "-")) {
            // Not the game's package: no such file.
        } else if (name.endsWith(".patch") && parts.length == 3 && held(parts[1]) && held(parts[2])) {
            bytes = Bsdiff.make(packageBytes(Integer.parseInt(parts[1])),
                    packageBytes(Integer.parseInt(parts[2])));
        } else if (name.endsWith(".apk") && parts.length == 2 && held(parts[1])) {
            bytes = packageBytes(Integer.parseInt(parts[1]));
        }
        if (bytes == null) {
            reply(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= bytes.length) {
            reply(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        if (from > 0) {
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        byte[] rest = new byte[bytes.length - from];
        System.arraycopy(bytes, from, rest, 0, rest.length);
        reply(exchange, from > 0 ? 206 : 200, "application/vnd.android.package-archive", rest);
    }

    private static String megabytes(int bytes) {
        return String.format(java.util.Locale.US, "%.2f", bytes / 1024.0 / 1024.0);
    }

    public static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject result(String code, Object result) throws JSONException {
        JSONObject answer = new JSONObject().put("code", code);
        return result == null ? answer : answer.put("result", result);
    }

    /** The query and a form-encoded body, as one map. */
    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[] {query, body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
