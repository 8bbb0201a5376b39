/*
 * Runs a mixer's web page in an off-screen WebView, injects a bundled adapter script into it, and
 * talks to that script only through evaluateJavascript calls on the main looper. A poller every
 * 100 ms loads the configured URL, asks for snapshots and reloads with backoff when snapshots stop
 * arriving. A writer every 33 ms sends queued fader changes. A generation counter rises on every
 * load, lock, mode change and policy change, so any asynchronous reply from an older page or scope
 * is dropped. Each request also records the policy revision and user id, and these are checked
 * again when the reply arrives.
 */
package org.symedex.mixercontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.json.JSONTokener;

final class MixerTransport {
    /**
     * In every call made here, snapshot receives the current state, or a new empty object after
     * any reset, and engineStopped is posted after the render process dies.
     */
    interface Listener {
        void snapshot(JSONObject state);
        void error(String message);
        void engineStopped();
    }

    /**
     * Every call made from this class passes either a catalog with a null error or a null catalog
     * with a message.
     */
    interface CatalogResult {
        void done(JSONObject catalog, String error);
    }

    final WebView web;
    private final AccessClient access;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adapter;
    private String url = "";
    private Uri origin;
    /**
     * Asynchronous callbacks capture this value and discard their result if it has changed by the
     * time they run.
     */
    private int generation = 0;
    /**
     * Incremented per poll so that a late reply, or the 3-second watchdog of an earlier poll, is
     * ignored.
     */
    private int pollID = 0;
    /**
     * With aux and group this forms scope(); the defaults give "0:1:-1".
     */
    private int page = 0;
    private int aux = 1;
    private int group = -1;
    /**
     * Becomes true only after the adapter has been evaluated on a same-origin page of the current
     * generation.
     */
    private boolean ready = false;
    /**
     * True while a snapshot request is outstanding, which keeps polls from overlapping.
     */
    private boolean polling = false;
    private boolean closed = false;
    private boolean foreground = true;
    /**
     * Zero after clearState; state counts as live only while it says connected and this is less
     * than 2 s old.
     */
    private long lastSnapshot = 0;
    /**
     * Time staleness was first seen; zero while healthy.
     */
    private long disconnected = 0;
    private long nextRecovery = 0;
    private long loadStarted = 0;
    /**
     * Doubles after each recovery reload up to 30 s: 10 s, 20 s, 30 s, 30 s.
     */
    private int retryDelay = 10_000;
    private JSONObject state = new JSONObject();
    /**
     * Keyed by fader key plus ":mute" or ":level", so a newer value for the same control replaces
     * the queued one and only the latest is sent per writer tick.
     */
    private final Map<String, JSONObject> pending = new LinkedHashMap<>();
    private final Runnable poller = new Runnable() { @Override public void run() {
        if (closed) return;
        // The url check makes a revoked grant blank the page once instead of on every tick.
        if (!access.allowed()) { if (!url.isEmpty()) lock(); }
        else if (foreground) {
            configure();
            long now = SystemClock.elapsedRealtime();
            if (!polling && ready) poll();
            // Healthy means a connected snapshot under 2 s old; anything else counts as stale.
            if (state.optBoolean("connected") && now - lastSnapshot < 2_000) {
                disconnected = 0;
                retryDelay = 10_000;
            } else {
                // Queued writes are dropped rather than held for a later reconnect.
                pending.clear();
                if (disconnected == 0) disconnected = now;
                // Trace from stale at t=0: reload at 8 s (next window 18 s, delay 20 s), then at
                // 23 s because of the 15 s load guard, then at 43 s, and after that at 30 s
                // intervals.
                if (now - disconnected >= 8_000 && now >= nextRecovery
                    && now - loadStarted >= 15_000) {
                    nextRecovery = now + retryDelay;
                    retryDelay = Math.min(30_000, retryDelay * 2);
                    disconnected = now;
                    load();
                }
            }
        }
        // Rescheduled even when locked or in the background, so the loop resumes by itself.
        main.postDelayed(this, 100);
    } };
    private final Runnable writer = new Runnable() { @Override public void run() {
        if (closed) return;
        // Draining before the checks means writes made while not live are discarded, not retried.
        List<JSONObject> writes = new ArrayList<>(pending.values());
        pending.clear();
        if (foreground && access.allowed() && state.optBoolean("connected")
            && SystemClock.elapsedRealtime() - lastSnapshot < 2_000) {
            for (JSONObject request : writes) {
                // Skips a request if the view, policy revision or user changed after it was
                // queued.
                if (!scope().equals(request.optString("scope"))
                    || !access.policy.optString("revision").equals(request.optString("policyRevision"))
                    || !access.policy.optString("user_id").equals(request.optString("userID"))) continue;
                // Kept so the reply can be matched against the page it was sent to.
                int loadGeneration = generation;
                // authorize() is sent with every write; if it throws for lack of a grant, the
                // catch drops the write without notice.
                try { web.evaluateJavascript("(()=>{if(!window.midwayMixer)return {ok:false};" + authorize() + "return window.midwayMixer.write(" + request + ");})()", response -> {
                    if (loadGeneration != generation) return;
                    try { JSONObject reply = decode(response);
                        // A reply that does not decode to an object reports a replay failure; a
                        // reply with ok false reports its own error or a default message.
                        if (reply == null || !reply.optBoolean("ok")) listener.error(reply == null ? "Connection changed. Change was not replayed." : reply.optString("error", "Mixer did not accept this change."));
                    } catch (Exception ignored) {}
                }); } catch (Exception ignored) {}
            }
        }
        main.postDelayed(this, 33);
    } };

    MixerTransport(Context context, AccessClient access, Listener listener) {
        this.access = access; this.listener = listener; web = new WebView(context);
        // If the asset cannot be read, adapter stays empty and the page is never given the script.
        try (InputStream input = context.getAssets().open("NativeMixerAdapter.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); adapter = output.toString("UTF-8");
        } catch (Exception error) { adapter = ""; }
        // Wipes web storage and cookies before the first page loads.
        WebStorage.getInstance().deleteAllData(); CookieManager.getInstance().removeAllCookies(null);
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation, so only the configured origin can load in the
                // frame.
                return !sameOrigin(request.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String target) {
                return !sameOrigin(Uri.parse(target));
            }
            @Override public void onPageFinished(WebView view, String loaded) {
                if (origin == null || !sameOrigin(Uri.parse(loaded))) return;
                int loadGeneration = generation;
                // Marks the page ready only if no load, lock or mode change happened while the
                // script ran.
                web.evaluateJavascript(adapter, ignored -> { if (loadGeneration == generation) ready = true; });
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) { ready = false; clearState(); }
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the app handled the crash, so the app process is
                // not killed.
                ready = false; clearState(); main.post(listener::engineStopped); return true;
            }
        });
        // Both loops start on the next main-looper turn.
        main.post(poller); main.post(writer);
    }

    boolean sameOrigin(Uri uri) { return origin != null && uri.getUserInfo() == null
        && Objects.equals(origin.getHost(), uri.getHost()) && origin.getPort() == uri.getPort()
        && Objects.equals(origin.getScheme(), uri.getScheme()); }
    String scope() { return page + ":" + aux + ":" + group; }
    /**
     * Returns early when the URL is unchanged; otherwise it locks, wiping page and storage, before
     * switching.
     */
    void configure() {
        if (!access.allowed()) { lock(); return; }
        // On API level 37 and above, without the local-network permission it leaves the current
        // page as it is.
        if (Build.VERSION.SDK_INT >= 37 && web.getContext().checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED) return;
        String configured = access.policy.optString("mixer_url");
        if (configured.equals(url)) return; lock(); url = configured;
        origin = Uri.parse(url); String path = origin.getPath();
        if (path == null || Arrays.asList("", "/", "/index.html", "/phone.html").contains(path))
            origin = origin.buildUpon().path("/mixer.html").build();
        load();
    }
    /**
     * A new view invalidates outstanding replies and clears state, so a snapshot from the old
     * scope is never shown.
     */
    void mode(int page, int aux, int group) {
        if (this.page == page && this.aux == aux && this.group == group) return;
        this.page = page; this.aux = aux; this.group = group; generation++; polling = false; clearState();
    }
    /**
     * Leaving the foreground blanks the page and wipes storage; returning reconnects through
     * configure.
     */
    void foreground(boolean active) { foreground = active; pending.clear(); if (active) configure(); else if (!url.isEmpty()) lock(); }
    private void load() {
        if (origin == null) return;
        // loadStarted feeds the poller's 15-second guard against reloading a page that is still
        // loading.
        generation++; polling = false; ready = false; pending.clear(); loadStarted = SystemClock.elapsedRealtime(); web.loadUrl(origin.toString());
    }
    void retry() { pending.clear(); if (access.allowed()) { configure(); load(); } }
    void lock() {
        // Clearing url makes the next configure treat the policy URL as new and reload it.
        generation++; polling = false; ready = false; pending.clear(); url = ""; origin = null;
        web.stopLoading(); web.loadUrl("about:blank"); WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null); clearState();
    }
    /**
     * configure reloads only if the policy's URL changed; the generation bump alone rejects
     * replies made under the old policy.
     */
    void policyChanged() { pending.clear(); generation++; polling = false; configure(); }
    private void clearState() { state = new JSONObject(); lastSnapshot = 0; pending.clear(); listener.snapshot(state); }
    /**
     * Builds a script prefix that hands over the grant and password before each call; the throw
     * lets every caller report failure.
     */
    private String authorize() throws Exception {
        JSONObject grant = access.grant();
        if (grant == null) throw new Exception();
        return "window.midwayMixer.setAccess(" + grant + ");window.midwayMixer.authenticate("
            + JSONObject.quote(access.policy.optString("mixer_password")) + ");";
    }
    private void poll() {
        if (!access.allowed()) return;
        int loadGeneration = generation, pollGeneration = ++pollID;
        String boundScope = scope(), revision = access.policy.optString("revision"), user = access.policy.optString("user_id");
        polling = true;
        try {
            String script = "(()=>{if(!window.midwayMixer)return null;" + authorize()
                + "return JSON.stringify(window.midwayMixer.snapshot(" + page + "," + aux + "," + group + "));})()";
            // Watchdog: if this same poll is still outstanding after 3 s, the state is cleared as
            // disconnected.
            main.postDelayed(() -> { if (loadGeneration == generation && pollGeneration == pollID && polling) { polling = false; clearState(); } }, 3_000);
            web.evaluateJavascript(script, json -> {
                // polling is cleared before the access checks, so a rejected reply does not stall
                // later polls.
                if (loadGeneration != generation || pollGeneration != pollID) return; polling = false;
                if (!access.allowed() || !revision.equals(access.policy.optString("revision"))
                    || !user.equals(access.policy.optString("user_id")) || !boundScope.equals(scope())) return;
                try {
                    JSONObject decoded = decode(json); if (decoded == null) throw new Exception();
                    // A snapshot that says disconnected also drops any queued writes.
                    state = decoded; lastSnapshot = SystemClock.elapsedRealtime(); if (!state.optBoolean("connected")) pending.clear(); listener.snapshot(state);
                } catch (Exception error) { clearState(); }
            });
        } catch (Exception error) { polling = false; clearState(); }
    }
    /**
     * evaluateJavascript returns the adapter's JSON.stringify output as a quoted JSON string, so a
     * string value is parsed a second time. The literal null or any other value gives null, and
     * malformed text throws.
     */
    static JSONObject decode(String payload) throws Exception {
        Object value = new JSONTokener(payload).nextValue();
        if (value instanceof String) return new JSONObject((String) value); if (value instanceof JSONObject) return (JSONObject) value; return null;
    }
    void write(JSONObject fader, double value, boolean mute) {
        // Queues only while the live state matches the current scope and the fader allows writing.
        if (!access.allowed() || !foreground || !state.optBoolean("connected") || !scope().equals(state.optString("scope"))
            || SystemClock.elapsedRealtime() - lastSnapshot >= 2_000 || !fader.optBoolean("canWrite")) return;
        try {
            // The value is clamped to 0..1, so 1.3 is sent as 1. A missing key, revision or user
            // id throws and the change is dropped.
            JSONObject request = new JSONObject().put("key", fader.getString("key"))
                .put("value", Math.max(0, Math.min(1, value))).put("mute", mute)
                .put("page", page).put("aux", aux).put("group", group).put("scope", scope())
                .put("policyRevision", access.policy.getString("revision"))
                .put("userID", access.policy.getString("user_id"));
            pending.put(fader.getString("key") + (mute ? ":mute" : ":level"), request);
        } catch (Exception ignored) {}
    }
    void catalog(CatalogResult result) {
        // Requires the can_sync flag in the policy as well as general access.
        if (!access.allowed() || !access.policy.optBoolean("can_sync")) { result.done(null, "Catalog Admin permission is required."); return; }
        int loadGeneration = generation; String revision = access.policy.optString("revision"), user = access.policy.optString("user_id");
        try {
            web.evaluateJavascript("(()=>{if(!window.midwayMixer)return JSON.stringify({error:'Mixer data is not ready.'});" + authorize() + "return JSON.stringify(window.midwayMixer.catalog());})()", json -> {
                if (loadGeneration != generation || !access.allowed()
                    || !revision.equals(access.policy.optString("revision"))
                    || !user.equals(access.policy.optString("user_id"))) { result.done(null, "App access or mixer connection changed. Try again."); return; }
                try {
                    JSONObject decoded = decode(json); if (decoded == null) throw new Exception();
                    if (decoded.has("error")) result.done(null, decoded.optString("error")); else result.done(decoded, null);
                } catch (Exception error) { result.done(null, "Could not read the mixer. Reconnect and try again."); }
            });
        } catch (Exception error) { result.done(null, "Mixer data unavailable."); }
    }
    void advancedRead(String key, CatalogResult result) {
        if (!access.allowed() || !state.optBoolean("connected")) { result.done(null, "Connect to the mixer to read channel processing."); return; }
        // matches needs the whole key to fit, so "i.12." passes while "i.12" and "x.12." are
        // refused.
        if (!key.matches("[ilpfs]\\.[0-9]{1,3}\\.")) { result.done(null, "Only permitted input channels have processing controls."); return; }
        int loadGeneration = generation; String revision = access.policy.optString("revision"), user = access.policy.optString("user_id");
        try { web.evaluateJavascript("(()=>{if(!window.midwayMixer)return JSON.stringify({available:false,reason:'Mixer not ready'});" + authorize() + "return JSON.stringify(window.midwayMixer.advancedRead(" + JSONObject.quote(key) + "));})()", json -> {
            if (loadGeneration != generation || !access.allowed() || !revision.equals(access.policy.optString("revision")) || !user.equals(access.policy.optString("user_id"))) { result.done(null, "Access or connection changed."); return; }
            try { JSONObject parsed = decode(json); result.done(parsed, parsed == null ? "Mixer did not respond." : null); } catch (Exception error) { result.done(null, "Unable to read current channel settings."); }
        }); } catch (Exception error) { result.done(null, "Mixer connection not ready."); }
    }
    void advancedWrite(String key, String alias, double value, CatalogResult result) {
        if (!access.allowed() || !state.optBoolean("connected")) { result.done(null, "Mixer disconnected or access unavailable."); return; }
        int loadGeneration = generation; String revision = access.policy.optString("revision"), user = access.policy.optString("user_id");
        try {
            JSONObject request = new JSONObject().put("inputKey", key).put("alias", alias)
                .put("value", Math.max(0, Math.min(1, value))).put("revision", revision).put("userID", user);
            web.evaluateJavascript("(()=>{if(!window.midwayMixer)return JSON.stringify({ok:false,error:'Mixer not ready'});" + authorize() + "return JSON.stringify(window.midwayMixer.advancedWrite(" + request + "));})()", json -> {
                if (loadGeneration != generation || !access.allowed() || !revision.equals(access.policy.optString("revision")) || !user.equals(access.policy.optString("user_id"))) { result.done(null, "Access or connection changed."); return; }
                try { JSONObject reply = decode(json); result.done(reply, reply == null ? "Mixer did not confirm this change." : null); } catch (Exception error) { result.done(null, "The mixer did not confirm this adjustment."); }
            });
        } catch (Exception error) { result.done(null, "Could not send the channel adjustment."); }
    }
    /**
     * Removing every callback stops the poller, the writer and pending watchdogs; the WebView
     * cannot be used after destroy.
     */
    void close() { closed = true; pending.clear(); main.removeCallbacksAndMessages(null); web.stopLoading(); web.destroy(); }
}
