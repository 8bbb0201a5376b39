/*
 * Drives a launched MainActivity under Robolectric as a user would, walking the view tree of the
 * topmost showing dialog (or else the activity window) to find visible TextViews by text prefix,
 * then clicking them, typing into EditTexts matched by hint and picking list-dialog items. Each
 * action drains the main looper afterwards, so UI work it posted has run before the next
 * assertion. waitFor is the shared polling loop: it steps the looper's clock until a condition
 * holds. The class also finds FaderViews and builds touch gestures from their geometry, evaluates
 * scripts in the activity's WebView, and makes authenticated HTTP calls to the backend beside the
 * app.
 */
package org.symedex.mixercontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Launcher;

/** Drives the started app as a user does: finds views by their text, taps, types and waits. */
final class Screen {
    final ActivityController<? extends Activity> controller;
    private Screen(ActivityController<? extends Activity> controller) { this.controller = controller; }
    static Screen launch() throws Exception { return new Screen(Launcher.launch()); }
    /**
     * The cast requires the launched activity to be a MainActivity; any other class makes this
     * throw ClassCastException.
     */
    MainActivity activity() { return (MainActivity) controller.get(); }

    /** Runs the main looper, advancing its clock 100 ms at a time, until the condition holds (20 s at most). */
    void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time; because each pass sleeps at least 10
        // ms, at most about 2000 passes fit, which is up to about 200 s of looper time.
        long end = System.currentTimeMillis() + 20_000;
        // The condition is tested before any idling, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads, such as network and download threads, time
            // to progress between looper steps.
            try { Thread.sleep(10); } catch (InterruptedException ignored) {}
        }
    }
    /**
     * Runs only the tasks already due on the main looper and leaves its clock where it is.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /** The showing dialog, if any, else the activity's window. */
    View top() { List<Dialog> shown = ShadowDialog.getShownDialogs(); for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView(); return activity().getWindow().getDecorView(); }
    List<TextView> texts() { List<TextView> found = new ArrayList<>(); collect(top(), found); return found; }
    private static void collect(View view, List<TextView> found) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden text is
        // never matched.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so they are collected here in depth-first
        // layout order, and find returns the earliest match in that order.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }
    /** The first visible view whose text starts with the given text, or null. */
    TextView find(String text) { for (TextView view : texts()) if (view.getText().toString().startsWith(text)) return view; return null; }
    boolean shows(String text) { return find(text) != null; }
    /**
     * Prefix matching means a short text hits whichever matching view comes first, and a disabled
     * match fails the test instead of being clicked.
     */
    void tap(String text) { TextView view = find(text); assertTrue("No enabled " + text, view != null && view.isEnabled()); view.performClick(); idle(); }
    /**
     * The hint must match exactly, and only EditTexts qualify; the text is set directly, so text
     * watchers fire but no key events are sent.
     */
    void type(String hint, String value) { for (TextView view : texts()) if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) { view.setText(value); return; } throw new AssertionError("No field " + hint); }
    /** Picks an entry of the showing list dialog. */
    void choose(String item) {
        // The list dialog may appear only after posted work runs, and getItems is null for an
        // AlertDialog without a list, so the wait covers both cases.
        waitFor("a list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog(); CharSequence[] items = shadowOf(dialog).getItems();
        // The first item whose text starts with the given text is clicked.
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(item)) { shadowOf(dialog).clickOnItem(i); idle(); return; }
        throw new AssertionError("No item " + item);
    }
    List<FaderView> faders() { List<FaderView> found = new ArrayList<>(); faders(top(), found); return found; }
    private static void faders(View view, List<FaderView> found) {
        // Unlike collect, this walk ignores visibility, so hidden faders are returned as well.
        if (view instanceof FaderView) found.add((FaderView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) faders(((ViewGroup) view).getChildAt(i), found);
    }
    /** Touches a fader at a height (px from its top), moving by dy before lifting. */
    void touch(FaderView fader, float y, float dy) {
        // Taps are made at the horizontal centre, with the down, move and up events stamped 0, 20
        // and 40 ms apart.
        float x = fader.getWidth() / 2f; long now = android.os.SystemClock.uptimeMillis();
        fader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dy != 0) fader.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        fader.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y + dy, 0)); idle();
    }
    /** The height (px from its top) of the handle of a fader with a mute button. */
    float handle(FaderView fader) {
        // The handle track runs from dp(86) down to the lower of height minus dp(75), but never
        // less than dp(44) below the top. For example, at 1 px per dp and height 400, the track is
        // 86 to 325; on a short 150 px fader the bottom is clamped to 130.
        float top = fader.dp(86), bottom = Math.max(top + fader.dp(44), fader.getHeight() - fader.dp(75));
        // A value of 1 puts the handle at the top and 0 at the bottom; with the 400 px example,
        // 0.5 gives 86 + 0.5 × 239 = 205.5. A missing value gives NaN.
        return (float) (top + (1 - fader.channel().optDouble("value")) * (bottom - top));
    }
    /** Drags the handle of a fader with a mute button by dy px. */
    void drag(FaderView fader, float dy) { touch(fader, handle(fader), dy); }
    /**
     * A tap without movement, dp(26) above the fader's bottom edge.
     */
    void mute(FaderView fader) { touch(fader, fader.getHeight() - fader.dp(26), 0); }
    /**
     * Searches the activity's content view depth-first and ignores dialogs; the first WebView
     * found wins.
     */
    WebView web() { return find(activity().findViewById(android.R.id.content)); }
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { WebView found = find(((ViewGroup) view).getChildAt(i)); if (found != null) return found; }
        return null;
    }
    /** Evaluates in the mixer page as MixerTransport does, and answers the JSON text. */
    String eval(String script) { String[] answer = new String[1]; web().evaluateJavascript(script, value -> answer[0] = value); waitFor("the page", () -> answer[0] != null); return answer[0]; }
    /**
     * String.valueOf turns the absence of any toast into the text "null", so callers can compare
     * it without null checks.
     */
    String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }
    void signIn(String email, String password) {
        type("Church-account email", email); type("Your account password", password); tap("Sign In");
        // Returns once the "Signing in…" text is no longer visible, whatever the outcome of the
        // sign-in.
        waitFor("sign-in", () -> !shows("Signing in…"));
    }
    /**
     * The lifecycle is driven down only if the activity is still alive, so calling close twice is
     * harmless.
     */
    void close() { if (!activity().isDestroyed()) controller.pause().stop().destroy(); idle(); }

    /** Calls a backend function as the seed's admin would from the web, beside the app. */
    static JSONObject asAdmin(String function, JSONObject body) throws Exception { return call("admin@church.example", "admin-pass", function, body); }
    static JSONObject call(String email, String password, String function, JSONObject body) throws Exception {
        // Makes two requests: a password grant whose access_token authorises the RPC call that
        // follows; getString throws if the reply has no token.
        String token = post("/auth/v1/token?grant_type=password", new JSONObject().put("email", email).put("password", password), null).getString("access_token");
        return post("/rest/v1/rpc/" + function, body, token);
    }
    private static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://updates.example" + path).openConnection();
        connection.setRequestMethod("POST"); connection.setDoOutput(true); if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
        // HttpURLConnection throws an IOException on an error status, and the body must be a JSON
        // object, because an array or scalar reply fails to parse here.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }
}
