/*
 * Stand-in for the device's web engine: Robolectric's WebView runs no JavaScript, so this shadow
 * gives each WebView a tab of Debian's headless Chromium, driven through the DevTools protocol with
 * the JDK's own WebSocket client. loadUrl navigates and then calls the WebViewClient's
 * onPageFinished; evaluateJavascript evaluates and hands back the JSON text of the value on the
 * main looper, as a WebView does; a crashed tab (chrome://crash) is reported through
 * onRenderProcessGone. One Chromium process serves the JVM; it starts on the first real page and
 * ends with the JVM. Registered for every run in robolectric.properties.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ChromiumWebView extends ShadowWebView {
    private static String devtools;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Tab tab; private boolean destroyed = false, loading = false; private String url = "about:blank";

    /**
     * A real WebView calls onPageStarted before onPageFinished; this shadow never calls
     * onPageStarted.
     */
    @Implementation @Override protected void loadUrl(String target) {
        super.loadUrl(target);
        if (destroyed || (tab == null && target.equals("about:blank"))) return;
        // A WebView crashes its renderer for chrome://crash; DevTools does that with Page.crash.
        if (target.equals("chrome://crash")) { tab().send("Page.crash", new JSONObject(), answer -> {}); return; }
        url = target; loading = true;
        // For a failed navigation this shadow reports only onPageFinished, whereas a real WebView
        // also calls onReceivedError.
        tab().send("Page.navigate", new JSONObject(Map.of("url", target)), answer -> { if (answer.optJSONObject("result") != null && answer.optJSONObject("result").has("errorText")) finished(); });
    }
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Before any page has loaded, this shadow does not run the script and answers "null"; a
        // real WebView evaluates it in its blank page.
        if (destroyed || tab == null) { if (callback != null) main.post(() -> callback.onReceiveValue("null")); return; }
        tab.send("Runtime.evaluate", new JSONObject(Map.of("expression", script, "returnByValue", true)), answer -> {
            JSONObject result = answer.optJSONObject("result"), value = result == null ? null : result.optJSONObject("result");
            Object plain = value == null || result.has("exceptionDetails") || !value.has("value") ? JSONObject.NULL : value.opt("value");
            String json = plain instanceof String ? JSONObject.quote((String) plain) : String.valueOf(plain);
            if (callback != null) main.post(() -> { if (!destroyed) callback.onReceiveValue(json); });
        });
    }
    @Implementation @Override protected void destroy() { super.destroy(); destroyed = true; if (tab != null) tab.close(); }

    private void finished() { if (!loading) return; loading = false; String loaded = url; main.post(() -> { if (!destroyed && getWebViewClient() != null) getWebViewClient().onPageFinished((WebView) realView, loaded); }); }
    private void crashed() {
        // The return value of onRenderProcessGone is ignored here, and the priority is fixed at 0;
        // on a device, a false return ends the app's process.
        main.post(() -> { if (!destroyed && getWebViewClient() != null) getWebViewClient().onRenderProcessGone((WebView) realView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }); });
    }
    private Tab tab() {
        if (tab == null) try {
            JSONObject target = new JSONObject(HTTP.send(HttpRequest.newBuilder(URI.create("http://" + chromium() + "/json/new?about:blank")).PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body());
            tab = new Tab(target.getString("id"), target.getString("webSocketDebuggerUrl"));
            tab.send("Page.enable", new JSONObject(), answer -> {}); tab.send("Inspector.enable", new JSONObject(), answer -> {});
        } catch (Exception error) { throw new IllegalStateException("Chromium is unavailable: " + error, error); }
        return tab;
    }

    /** Starts the shared headless Chromium once and answers its DevTools host:port. */
    private static synchronized String chromium() throws Exception {
        if (devtools != null) return devtools;
        Path profile = Files.createTempDirectory("webview-chromium");
        ProcessBuilder builder = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
            "--disable-component-update", "--disable-sync", "--remote-debugging-port=0", "--user-data-dir=" + profile, "about:blank").redirectOutput(ProcessBuilder.Redirect.DISCARD);
        for (String name : new String[]{"TMPDIR", "XDG_CONFIG_HOME", "XDG_CACHE_HOME"}) builder.environment().put(name, profile.toString());
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.descendants().forEach(ProcessHandle::destroy); process.destroy();
            try { process.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            process.descendants().forEach(child -> child.onExit().join());
            try (var files = Files.walk(profile)) { files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); } catch (Exception ignored) {}
        }));
        BufferedReader errors = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        for (String line; (line = errors.readLine()) != null; ) if (line.startsWith("DevTools listening on ws://")) { devtools = URI.create(line.substring("DevTools listening on ".length())).getAuthority(); break; }
        if (devtools == null) throw new IllegalStateException("Chromium did not start.");
        Thread drain = new Thread(() -> { try { while (errors.readLine() != null) {} } catch (Exception ignored) {} }, "chromium-stderr"); drain.setDaemon(true); drain.start();
        return devtools;
    }

    /** One DevTools page target: numbered commands with their answers, and the page's events. */
    private final class Tab implements WebSocket.Listener {
        private final String id; private final WebSocket socket; private final StringBuilder part = new StringBuilder();
        private final Map<Integer, Consumer<JSONObject>> waiting = new ConcurrentHashMap<>(); private int next = 0;
        Tab(String id, String address) { this.id = id; socket = HTTP.newWebSocketBuilder().buildAsync(URI.create(address), this).join(); }
        synchronized void send(String method, JSONObject params, Consumer<JSONObject> answer) {
            int number = ++next; waiting.put(number, answer);
            try { socket.sendText(new JSONObject().put("id", number).put("method", method).put("params", params).toString(), true).join(); } catch (Exception error) { waiting.remove(number); }
        }
        void close() { socket.abort(); HTTP.sendAsync(HttpRequest.newBuilder(URI.create("http://" + devtools + "/json/close/" + id)).build(), HttpResponse.BodyHandlers.discarding()); }
        @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data); webSocket.request(1);
            if (!last) return null;
            try {
                JSONObject message = new JSONObject(part.toString()); part.setLength(0);
                if (message.has("id")) { Consumer<JSONObject> answer = waiting.remove(message.getInt("id")); if (answer != null) answer.accept(message); }
                else if (message.optString("method").equals("Page.loadEventFired")) finished();
                else if (message.optString("method").equals("Inspector.targetCrashed")) crashed();
            } catch (Exception ignored) { part.setLength(0); }
            return CompletableFuture.completedFuture(null);
        }
    }
}
