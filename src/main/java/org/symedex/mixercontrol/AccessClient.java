/*
 * Holds the church-account sign-in and the access policy that every screen reads. It talks to the
 * Supabase project on the update host: Auth for password sign-in, token refresh and sign-out, and
 * the project's database functions for the caller's policy, the admin screens and the name
 * catalog. Network calls run on one background thread; every answer and state change lands on the
 * main looper, where onChange runs. The tokens are kept encrypted by SecureSession and restored on
 * the next start. epoch rises on every sign-in and sign-out, so a reply for an earlier session is
 * dropped.
 */
package org.symedex.mixercontrol;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AccessClient {
    private static final String ORIGIN = "https://updates.example";
    private static final String ENDED = "Your sign-in has ended. Please sign in again.";
    /**
     * Null until a check succeeds; a failed network check keeps the last verified policy.
     */
    JSONObject policy;
    String message, checkFeedback = "Access has not been checked yet.", manualNotice = "";
    boolean busy = false, verifying = false;
    int manualNoticeVersion = 0;
    private final Runnable onChange; private final SecureSession session; private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String accessToken, refreshToken, email = ""; private int epoch = 0; private boolean closed = false;

    /**
     * A server refusal, as opposed to a network failure; code is the HTTP status.
     */
    private static final class Refused extends Exception { final int code; Refused(int code, String text) { super(text); this.code = code; } }

    AccessClient(Activity activity, Runnable onChange) {
        this.onChange = onChange; session = new SecureSession(activity);
        // A saved session that does not parse is forgotten.
        String saved = session.load();
        if (saved != null) try { JSONObject s = new JSONObject(saved); accessToken = s.getString("access_token"); refreshToken = s.getString("refresh_token"); email = s.optString("email"); } catch (Exception error) { accessToken = refreshToken = null; session.clear(); }
        message = signedIn() ? "Signed in as " + email + "." : "Sign in with your church account to use the mixer.";
    }
    boolean signedIn() { return refreshToken != null; }
    boolean allowed() { return signedIn() && policy != null && policy.optBoolean("enabled", false); }
    /**
     * What the mixer adapter may do: the policy without the mixer password, or null without access.
     */
    JSONObject grant() {
        if (!allowed()) return null;
        try { JSONObject grant = new JSONObject(policy.toString()); grant.remove("mixer_password"); return grant; } catch (Exception error) { return null; }
    }
    void login(String user, String password) {
        if (busy) return;
        if (user.trim().isEmpty() || password.isEmpty()) { message = "Enter your church-account email and password."; changed(); return; }
        busy = true; message = "Signing in…"; email = user.trim(); int at = ++epoch; changed();
        io.execute(() -> {
            String[] tokens = new String[2];
            try { JSONObject answer = call("/auth/v1/token?grant_type=password", json("email", user.trim(), "password", password), null); keep(tokens, answer); }
            catch (Exception error) { String text = "Sign-in failed: " + (error instanceof IOException ? "Supabase is unreachable. Check the internet connection." : error.getMessage()); post(() -> { if (at != epoch) return; busy = false; message = text; changed(); }); return; }
            check(false, tokens, at);
        });
    }
    void verify(boolean manual) {
        if (!signedIn()) { if (manual) notice("Sign in before checking access."); changed(); return; }
        if (verifying || busy) return;
        verifying = true; checkFeedback = "Checking access with Supabase…"; changed();
        String[] tokens = {accessToken, refreshToken}; int at = epoch;
        io.execute(() -> check(manual, tokens, at));
    }
    void signOut() {
        String token = accessToken; epoch++; accessToken = refreshToken = null; policy = null; busy = false; verifying = false; session.clear();
        message = "Signed out. Sign in with your church account to use the mixer."; checkFeedback = "Access has not been checked yet."; changed();
        if (token != null) io.execute(() -> { try { call("/auth/v1/logout", new JSONObject(), token); } catch (Exception ignored) {} });
    }
    /**
     * Returning to the app re-checks a signed-in account; nothing is checked while in the
     * background, so an active mixing session makes no repeated cloud calls.
     */
    void foreground() { if (signedIn() && !busy) verify(false); }
    void background() {}
    void close() { closed = true; io.shutdownNow(); }
    void adminUsers(MixerTransport.CatalogResult result) { rpc("admin_list_users", new JSONObject(), result); }
    void adminSave(String userId, JSONObject access, MixerTransport.CatalogResult result) { rpc("admin_save_user", json("user_id", userId, "access", access), result); }
    void connectionGet(MixerTransport.CatalogResult result) { rpc("admin_get_connection", new JSONObject(), result); }
    void connectionSave(String url, String password, MixerTransport.CatalogResult result) { rpc("admin_save_connection", json("mixer_url", url, "mixer_password", password), result); }
    void catalogGet(MixerTransport.CatalogResult result) { rpc("get_mixer_catalog", new JSONObject(), result); }
    void uploadCatalog(JSONObject payload, MixerTransport.CatalogResult result) { rpc("save_mixer_catalog", json("catalog", payload), result); }

    /**
     * Runs on the background thread: fetches the caller's policy and applies the outcome on the
     * main looper. A refusal with 401 ends the session, any other refusal ends access, and a
     * network failure keeps an already-verified policy.
     */
    private void check(boolean manual, String[] tokens, int at) {
        JSONObject next = null; Exception problem = null;
        try { next = authorized("/rest/v1/rpc/mixer_access_policy", new JSONObject(), tokens); } catch (Exception error) { problem = error; }
        JSONObject fetched = next; Exception failure = problem;
        post(() -> {
            if (at != epoch) return;
            busy = false; verifying = false; accessToken = tokens[0]; refreshToken = tokens[1];
            if (failure == null) {
                policy = fetched; boolean on = fetched.optBoolean("enabled", false); message = "Signed in as " + fetched.optString("display_name", email) + ".";
                checkFeedback = on ? "Access verified · mixer control allowed." : "Access verified · mixer control is switched off for this account.";
                if (manual) notice(on ? "Access verified. Your mixer controls are ready." : "Mixer control is switched off for this account. Ask your administrator.");
            } else if (failure instanceof Refused && ((Refused) failure).code == 401) {
                epoch++; accessToken = refreshToken = null; policy = null; session.clear(); message = ENDED; checkFeedback = "Access has not been checked yet.";
                if (manual) notice(ENDED);
            } else if (failure instanceof Refused) {
                policy = null; checkFeedback = "Access refused: " + failure.getMessage();
                if (manual) notice(checkFeedback);
            } else {
                checkFeedback = policy != null ? "Supabase is unreachable · your verified access stays in place." : "Supabase is unreachable. Check the internet connection and try again.";
                if (manual) notice(checkFeedback);
            }
            changed();
        });
    }
    private void rpc(String name, JSONObject body, MixerTransport.CatalogResult result) {
        if (!signedIn()) { result.done(null, "Sign in first."); return; }
        String[] tokens = {accessToken, refreshToken}; int at = epoch;
        io.execute(() -> {
            JSONObject answer = null; String error = null;
            try { answer = authorized("/rest/v1/rpc/" + name, body, tokens); } catch (Refused refused) { error = refused.getMessage(); } catch (Exception failure) { error = "Supabase is unreachable. Check the internet connection and try again."; }
            JSONObject done = answer; String problem = error;
            post(() -> { if (at == epoch) { accessToken = tokens[0]; refreshToken = tokens[1]; } result.done(done, problem); });
        });
    }
    /**
     * Calls with the access token; on 401 the refresh token buys a new pair, which is saved, and
     * the call is made once more. A refused refresh means the session is over.
     */
    private JSONObject authorized(String path, JSONObject body, String[] tokens) throws Exception {
        try { return call(path, body, tokens[0]); } catch (Refused refused) { if (refused.code != 401) throw refused; }
        try { keep(tokens, call("/auth/v1/token?grant_type=refresh_token", json("refresh_token", tokens[1]), null)); } catch (Refused refused) { throw new Refused(401, ENDED); }
        return call(path, body, tokens[0]);
    }
    private void keep(String[] tokens, JSONObject answer) throws Exception {
        tokens[0] = answer.getString("access_token"); tokens[1] = answer.getString("refresh_token");
        session.save(json("access_token", tokens[0], "refresh_token", tokens[1], "email", email).toString());
    }
    private JSONObject call(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
            int code = connection.getResponseCode();
            InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
            if (input != null) try (InputStream in = input) { while ((count = in.read(buffer)) != -1) text.write(buffer, 0, count); }
            String raw = text.toString("UTF-8").trim(); JSONObject answer = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject();
            // Auth errors carry msg or error_description, database errors message.
            if (code >= 400) throw new Refused(code, answer.optString("msg", answer.optString("error_description", answer.optString("message", "HTTP " + code))));
            return answer;
        } finally { connection.disconnect(); }
    }
    private static JSONObject json(Object... pairs) {
        JSONObject value = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]); } catch (Exception ignored) {}
        return value;
    }
    private void notice(String text) { manualNotice = text; manualNoticeVersion++; }
    private void changed() { if (!closed) onChange.run(); }
    private void post(Runnable work) { main.post(() -> { if (!closed) work.run(); }); }
}
