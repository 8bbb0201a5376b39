/*
 * Stand-in for the app's Supabase project at https://updates.example: Auth (password sign-in,
 * refresh-token rotation, sign-out), the project's database functions (the caller's access
 * policy, the admin functions and the mixer name catalog, under /rest/v1/rpc/) and public Storage
 * (the update feed and its APK, served from files). It starts from a seed file of accounts and
 * keeps what is saved for as long as it runs. It serves HTTPS with the certificate the build makes
 * for updates.example, and answers HTTPS CONNECT tunnels to it: start() points the JVM's standard
 * proxy settings (https.proxyHost, https.proxyPort) at itself, so the app's own URLs reach it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupabaseStandIn {
    private static SupabaseStandIn running;
    private final HttpsServer server; private final ServerSocket proxy; private final Path storage;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final JSONObject connection; private JSONObject catalog;

    /** Starts a fresh instance from the seed (ending any earlier one) with the Storage files in storage. */
    public static synchronized SupabaseStandIn start(String seed, String storage) throws Exception {
        if (running != null) running.stop();
        running = new SupabaseStandIn(new JSONObject(Files.readString(Paths.get(seed))), Paths.get(storage));
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", String.valueOf(running.proxy.getLocalPort()));
        return running;
    }
    public static SupabaseStandIn start() throws Exception { return start("stubs/supabase-seed.json", "stubs/storage"); }

    private SupabaseStandIn(JSONObject seed, Path storage) throws Exception {
        this.storage = storage;
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) { JSONObject account = list.getJSONObject(i); account.put("revision", 1); accounts.put(account.getString("user_id"), account); }
        connection = seed.getJSONObject("connection"); catalog = seed.optJSONObject("catalog");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls", "target/android/stub-tls.p12"))) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle); server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel, "supabase-proxy"); accept.setDaemon(true); accept.start();
    }

    public synchronized void stop() { server.stop(0); try { proxy.close(); } catch (Exception ignored) {} }

    /** Answers CONNECT updates.example:443 by joining the client to the HTTPS server; nothing else is proxied. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept(); InputStream in = client.getInputStream(); StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) { int c = in.read(); if (c < 0) break; head.append((char) c); }
                if (!head.toString().startsWith("CONNECT updates.example:443 ")) { client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); client.close(); continue; }
                Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, upstream.getOutputStream(), client, upstream); pipe(upstream.getInputStream(), client.getOutputStream(), upstream, client);
            } catch (Exception ignored) {}
        }
    }
    private static void pipe(InputStream from, OutputStream to, Socket a, Socket b) {
        Thread copy = new Thread(() -> { try { from.transferTo(to); } catch (Exception ignored) {} try { a.close(); b.close(); } catch (Exception ignored) {} }, "supabase-tunnel");
        copy.setDaemon(true); copy.start();
    }

    private void handle(HttpExchange exchange) {
        int code = 200; Object answer;
        try {
            String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/storage/v1/object/public/")) { file(exchange, path.substring("/storage/v1/object/public/".length())); return; }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            synchronized (this) {
                if (path.equals("/auth/v1/token") && query.equals("grant_type=password")) answer = signIn(body);
                else if (path.equals("/auth/v1/token") && query.equals("grant_type=refresh_token")) answer = refresh(body.optString("refresh_token"));
                else if (path.equals("/auth/v1/logout")) { String user = accessTokens.get(bearer); if (user != null) revoke(user); answer = null; code = 204; }
                else if (path.startsWith("/rest/v1/rpc/")) {
                    JSONObject caller = accounts.get(accessTokens.get(bearer));
                    if (caller == null) throw new Failure(401, "message", "JWT expired or revoked");
                    answer = function(path.substring("/rest/v1/rpc/".length()), body, caller);
                } else throw new Failure(404, "message", "Not found");
            }
        } catch (Failure failure) { code = failure.code; answer = failure.body; }
        catch (Exception error) { code = 400; answer = new JSONObject(Map.of("message", String.valueOf(error.getMessage()))); }
        send(exchange, code, answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private JSONObject signIn(JSONObject body) throws Exception {
        for (JSONObject account : accounts.values())
            if (account.getString("email").equalsIgnoreCase(body.optString("email").trim()) && account.getString("password").equals(body.optString("password"))) return tokens(account);
        throw new Failure(400, "msg", "Invalid login credentials");
    }
    /** Rotation: a refresh token works once. */
    private JSONObject refresh(String token) throws Exception {
        String user = refreshTokens.remove(token);
        if (user == null) throw new Failure(400, "msg", "Invalid Refresh Token: Refresh Token Not Found");
        return tokens(accounts.get(user));
    }
    private JSONObject tokens(JSONObject account) throws Exception {
        String user = account.getString("user_id"), access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user); refreshTokens.put(refresh, user);
        return new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", 3600).put("refresh_token", refresh)
            .put("user", new JSONObject().put("id", user).put("email", account.getString("email")));
    }
    private void revoke(String user) { accessTokens.values().removeIf(user::equals); refreshTokens.values().removeIf(user::equals); }

    private JSONObject function(String name, JSONObject body, JSONObject caller) throws Exception {
        boolean admin = caller.optBoolean("admin");
        switch (name) {
            case "mixer_access_policy": return policy(caller);
            case "get_mixer_catalog": return new JSONObject().put("catalog", catalog == null ? JSONObject.NULL : catalog);
            case "save_mixer_catalog": {
                JSONObject access = caller.getJSONObject("access");
                if (!access.optBoolean("enabled") || !access.optBoolean("can_sync")) throw new Failure(403, "message", "Mixer name sync is not enabled for this account.");
                catalog = new JSONObject().put("catalog", body.getJSONObject("catalog")).put("updated_at", Instant.now().toString());
                return new JSONObject().put("catalog", catalog);
            }
        }
        if (!admin) throw new Failure(403, "message", "Only church administrators can manage mixer access.");
        switch (name) {
            case "admin_list_users": {
                JSONArray users = new JSONArray();
                for (JSONObject account : accounts.values()) { JSONObject user = new JSONObject(account.getJSONObject("access").toString()); users.put(user.put("user_id", account.get("user_id")).put("email", account.get("email")).put("display_name", account.get("display_name"))); }
                return new JSONObject().put("users", users);
            }
            case "admin_save_user": {
                JSONObject account = accounts.get(body.optString("user_id"));
                if (account == null) throw new Failure(404, "message", "That church account no longer exists.");
                account.put("access", body.getJSONObject("access")).put("revision", account.getInt("revision") + 1);
                return new JSONObject().put("saved", true);
            }
            case "admin_get_connection": return new JSONObject().put("mixer_url", connection.optString("mixer_url")).put("saved", !connection.optString("mixer_password").isEmpty());
            case "admin_save_connection": {
                if (!body.optString("mixer_url").matches("https?://[^\\s/]+.*")) throw new Failure(400, "message", "Enter the mixer address as http://address.");
                connection.put("mixer_url", body.getString("mixer_url"));
                if (!body.optString("mixer_password").isBlank()) connection.put("mixer_password", body.getString("mixer_password"));
                for (JSONObject account : accounts.values()) account.put("revision", account.getInt("revision") + 1);
                return new JSONObject().put("mixer_url", connection.optString("mixer_url")).put("saved", !connection.optString("mixer_password").isEmpty());
            }
            default: throw new Failure(404, "message", "Could not find the function public." + name);
        }
    }
    /** The caller's own access, with the shared connection; the mixer password only for an enabled account. */
    private JSONObject policy(JSONObject account) throws Exception {
        JSONObject policy = new JSONObject(account.getJSONObject("access").toString());
        policy.put("user_id", account.get("user_id")).put("email", account.get("email")).put("display_name", account.get("display_name"))
            .put("revision", account.getInt("revision")).put("is_admin", account.optBoolean("admin")).put("mixer_url", connection.optString("mixer_url"));
        if (policy.optBoolean("enabled")) policy.put("mixer_password", connection.optString("mixer_password"));
        return policy;
    }

    private void file(HttpExchange exchange, String name) {
        Path file = storage.resolve(name).normalize();
        try { if (!file.startsWith(storage) || !Files.isRegularFile(file)) throw new Exception(); send(exchange, 200, Files.readAllBytes(file), name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json"); }
        catch (Exception missing) { send(exchange, 404, "{\"statusCode\":\"404\",\"error\":\"not_found\",\"message\":\"Object not found\"}".getBytes(StandardCharsets.UTF_8), "application/json"); }
    }
    private static void send(HttpExchange exchange, int code, byte[] body, String type) {
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length); if (body != null) out.write(body);
        } catch (Exception ignored) {}
    }
    private static final class Failure extends Exception {
        final int code; final JSONObject body = new JSONObject();
        Failure(int code, String field, String text) throws Exception { super(text); this.code = code; body.put(field, text).put("code", code); }
    }
}
