/*
 * Runs the whole phone and tablet interface for a remote audio mixer: a setup screen for sign-in
 * and access checks, a fader bank drawn from snapshot JSON that MixerTransport delivers,
 * per-channel processing dialogs, and admin dialogs that edit users' permissions and the shared
 * connection. AccessClient holds sign-in state and a policy JSON that every screen reads through
 * allowed() and policy, and its change callback lands in accessChanged. MixerTransport owns a web
 * view kept beneath the native content layer, which full-console mode uncovers. The flags
 * showingControls, sample and fullConsole decide which screen is rebuilt after a policy change, a
 * configuration change, Back, or a transport restart.
 */
package org.symedex.mixercontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Background colour shared by the status bar, navigation bar, root and content layers, so
     * restoring it in hideConsole makes the content layer opaque again.
     */
    private static final int BG = 0xFF0E1118;
    /**
     * Highlight colour for the selected tab, the channel scroll strip and the access feedback text
     * while a check is running.
     */
    private static final int YELLOW = 0xFFFFE67A;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Fed every live snapshot and every saved catalog, so admin screens can label AUX outputs and
     * inputs even when no mixer is connected.
     */
    private final MixerNameStore names = new MixerNameStore();
    private FrameLayout root; private LinearLayout content, controls, bank, bar; private HorizontalScrollView scroll;
    private TextView welcome; private TextView status; private AccessClient access; private MixerTransport mixer;
    /**
     * setupSignedIn records whether the setup screen was built signed in, because the signed-in
     * and signed-out layouts differ; accessChanged rebuilds only when it no longer matches.
     * resumeMixerAfterCheck is set on pause so the fader screen returns once the next access check
     * succeeds.
     */
    private TextView accessFeedback; private Button accessCheckButton, openMixerButton, signInButton; private boolean setupSignedIn = false; private TextView mixerAddress; private boolean resumeMixerAfterCheck = false;
    /**
     * Compared against access.manualNoticeVersion so each manual notice is toasted once, not on
     * every access callback.
     */
    private int seenManualNoticeVersion = 0; private boolean sample = false, showingControls = false, fullConsole = false, destroyed = false;
    /**
     * page values come from addTab: 0 My Mix, 1 MOREME, 2 House, 3 Main; group -1 means all
     * channels. The faders map is keyed by channel id and keeps insertion order, which is the
     * on-screen order.
     */
    private int page = 0, aux = 1, group = -1; private String policySignature = ""; private JSONArray lastGroups = new JSONArray(); private final Map<String, FaderView> faders = new LinkedHashMap<>();
    /**
     * The two signatures record the last channel-id list and bus/group text that were drawn, so
     * renderSnapshot rebuilds only on a real change. sampleChannels keeps sample fader values
     * across rebuilds, and lastNoticeTime/lastNoticeText drive toast de-duplication in notice.
     */
    private String channelSignature = "", navSignature = ""; private final Map<String, JSONObject> sampleChannels = new HashMap<>(); private long lastNoticeTime = 0; private String lastNoticeText = "";
    @Override public void onCreate(Bundle saved) {
        // Window bars take the background colour, so the app reads as one continuous surface.
        super.onCreate(saved); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        root = new FrameLayout(this); root.setBackgroundColor(BG); setContentView(root);
        // System-bar insets become padding on the root, so both the web view and the content layer
        // stay clear of the bars.
        root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom()); return i; });
        // AccessClient is built before the transport because createTransport passes it in.
        access = new AccessClient(this, this::accessChanged);
        // The web view starts hidden from accessibility because the native content layer covers
        // it; openFullConsole switches it back to AUTO.
        mixer = createTransport(); mixer.web.setAlpha(1f); mixer.web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Added first, so the content layer added next sits above it.
        root.addView(mixer.web, new FrameLayout.LayoutParams(-1, -1));
        // Clickable so the content layer consumes touches and nothing falls through to the web
        // view underneath.
        content = new LinearLayout(this); content.setBackgroundColor(BG); content.setClickable(true); content.setOrientation(LinearLayout.VERTICAL);
        // The startup update check passes false, while the setup screen's button passes true.
        root.addView(content, new FrameLayout.LayoutParams(-1, -1)); showSetup(); UpdateChecker.check(this, false);
    }
    /**
     * Builds a transport whose listener routes snapshots to the fader bank, errors to toasts and
     * engine stops to a full transport restart.
     */
    private MixerTransport createTransport() {
        return new MixerTransport(this, access, new MixerTransport.Listener() {
            // Names are taken from every snapshot before any early return. A snapshot that arrives
            // after access was lost sends the user back to setup, and snapshots are not drawn in
            // full-console mode because the web view is showing.
            public void snapshot(JSONObject snap) { names.acceptLive(snap); if (showingControls && !sample && !access.allowed()) { showSetup(); return; } if (showingControls && !sample && !fullConsole) renderSnapshot(snap); }
            public void error(String text) { notice(text); }
            // Replaces a stopped transport: the old web view is removed and closed, and a new one
            // is inserted at index 0 so it stays beneath the content layer. The screen that was
            // showing is then rebuilt around it before configure is called.
            public void engineStopped() {
                if (destroyed) return;
                // Captured first because showMixer and showSetup both overwrite showingControls.
                boolean faders = showingControls;
                root.removeView(mixer.web); mixer.close(); mixer = createTransport(); mixer.web.setAlpha(1f);
                root.addView(mixer.web, 0, new FrameLayout.LayoutParams(-1, -1));
                if (faders) showMixer(); else showSetup(); mixer.configure();
            }
        });
    }
    /**
     * Converts density-independent units to rounded pixels; at density 2.0, dp(44) gives 88.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextColor(Color.WHITE); t.setTextSize(sp); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
    /**
     * Every button has at least a 44dp by 44dp touch target and keeps its text's case.
     */
    private Button button(String s, Runnable r) { Button b = new Button(this); b.setText(s); b.setTextSize(13); b.setAllCaps(false); b.setMinWidth(dp(44)); b.setMinimumWidth(dp(44)); b.setMinimumHeight(dp(44)); b.setPadding(dp(8), 0, dp(8), 0); b.setOnClickListener(v -> r.run()); return b; }
    /**
     * Clearing both signatures makes the next snapshot rebuild the bar and the fader bank from
     * scratch.
     */
    private void reset() { content.removeAllViews(); faders.clear(); channelSignature = ""; navSignature = ""; }
    private void showSetup() {
        // Leaving the controls stops keeping the screen on and puts the content layer back over
        // the web view.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); showingControls = false; fullConsole = false; if (mixer != null) hideConsole(); reset();
        setupSignedIn = access.signedIn();
        // Each widget reference is cleared because only one branch below recreates its own
        // widgets, and refreshSetupAccessStatus must not update views from an earlier screen.
        accessFeedback = null;
        accessCheckButton = null;
        openMixerButton = null;
        signInButton = null;
        mixerAddress = null;

        ScrollView view = new ScrollView(this);
        LinearLayout stack = new LinearLayout(this);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setPadding(dp(20), dp(20), dp(20), dp(24));
        view.addView(stack);
        content.addView(view, new LinearLayout.LayoutParams(-1, -1));

        TextView title = text("Midway Mixer Control", 25);
        title.setTypeface(null, Typeface.BOLD);
        stack.addView(title, new LinearLayout.LayoutParams(-1, dp(60)));
        stack.addView(text("Connect to the mixer’s Wi-Fi, then open its controls.", 15));

        // Kept in a field so refreshSetupAccessStatus can update the message in place.
        status = text(access.message, 15);
        status.setPadding(0, dp(18), 0, dp(18));
        stack.addView(status);

        // Signed-out users see only the credential form; signed-in users get the mixer,
        // access-check, admin and sign-out controls.
        if (!access.signedIn()) {
            EditText email = new EditText(this);
            email.setSingleLine(true);
            email.setHint("Church-account email");
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            stack.addView(email, new LinearLayout.LayoutParams(-1, dp(56)));

            EditText password = new EditText(this);
            password.setSingleLine(true);
            password.setHint("Your account password");
            password.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            stack.addView(password, new LinearLayout.LayoutParams(-1, dp(56)));

            // The password field is emptied before login is called, so the typed secret does not
            // stay in the widget; the label and enabled state follow access.busy.
            signInButton = button(access.busy ? "Signing in…" : "Sign In", () -> {
                String user = email.getText().toString();
                String secret = password.getText().toString();
                password.setText("");
                access.login(user, secret);
            });
            signInButton.setEnabled(!access.busy);
            stack.addView(signInButton, new LinearLayout.LayoutParams(-1, dp(52)));
        } else {
            openMixerButton = button("Open Mixer", () -> {
                if (access.allowed()) {
                    openMixer();
                } else {
                    access.verify(true);
                }
            });
            // Enabled only while access.allowed() holds, and refreshSetupAccessStatus keeps that
            // in step after later checks.
            openMixerButton.setEnabled(access.allowed());
            stack.addView(openMixerButton, new LinearLayout.LayoutParams(-1, dp(52)));

            accessFeedback = text(access.checkFeedback, 14);
            // Yellow while a verification is running, the softer colour otherwise; the same rule
            // is repeated in refreshSetupAccessStatus.
            accessFeedback.setTextColor(access.verifying ? YELLOW : 0xFFB9D6CB);
            accessFeedback.setPadding(dp(6), dp(12), dp(6), dp(12));
            accessFeedback.setContentDescription(
                    "Mixer access check status: " + access.checkFeedback);
            stack.addView(accessFeedback);

            accessCheckButton = button(access.verifying ? "Checking access…"
                    : "Check Access Now", () -> access.verify(true));
            // Disabled during a verification or a sign-in so no second request can start.
            accessCheckButton.setEnabled(!access.verifying && !access.busy);
            stack.addView(accessCheckButton, new LinearLayout.LayoutParams(-1, dp(52)));

            stack.addView(button("Admin Login · Manage Mixer Access",
                    this::showAdminHome), new LinearLayout.LayoutParams(-1, dp(52)));

            stack.addView(button("Sign Out", () -> access.signOut()),
                    new LinearLayout.LayoutParams(-1, dp(52)));
        }

        // Shows the policy's mixer address when access is allowed, otherwise a default address.
        // refreshSetupAccessStatus later replaces the fallback with a waiting message.
        mixerAddress = text("Shared mixer address\n"
                + (access.allowed()
                    ? access.policy.optString("mixer_url")
                    : "http://192.168.1.100")
                + "\nYour administrator manages this connection inside the mixer app.", 14);
        mixerAddress.setPadding(0, dp(20), 0, dp(20));
        stack.addView(mixerAddress);

        // Sample mode resets page, AUX and group, and makes house(), master() and featureEnabled()
        // all true, while fader moves edit local JSON instead of writing to the mixer.
        stack.addView(button("Preview with Sample Data", () -> {
            sample = true;
            page = 0;
            aux = 1;
            group = -1;
            showMixer();
        }), new LinearLayout.LayoutParams(-1, dp(52)));
        stack.addView(button("Help & Privacy", this::help),
                new LinearLayout.LayoutParams(-1, dp(52)));
        stack.addView(button("Check for App Updates",
                () -> UpdateChecker.check(this, true)),
                new LinearLayout.LayoutParams(-1, dp(50)));
        stack.addView(text("Version 1.2 (23) • Android & Fire tablets", 12));
    }
    /**
     * Opens the live fader screen. It first sets sample off and runs validateMode so page and AUX
     * are ones the policy allows.
     */
    private void openMixer() {
        // On API levels at or above the checked value, a missing local-network permission is
        // requested first. The result comes back to onRequestPermissionsResult with the same
        // request code and re-enters here.
        if (Build.VERSION.SDK_INT >= 37 && checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{"android.permission.ACCESS_LOCAL_NETWORK"}, 37); return; }
        sample = false; validateMode(); showMixer();
    }
    /**
     * The mixer opens only if the grant arrived and access is still allowed; a denial or an empty
     * result array gives a toast instead.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == 37) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && access.allowed()) openMixer(); else notice("Local network access is needed to reach the mixer. Allow it in Android app settings."); } }
    /**
     * Reacts to every AccessClient change. The cases are checked in this order, and the first
     * match returns: manual notice, running verification, resume after pause, lost access, changed
     * policy, then a plain status refresh.
     */
    private void accessChanged() {
        if (destroyed || content == null) return;
        if (access.manualNoticeVersion != seenManualNoticeVersion) { seenManualNoticeVersion = access.manualNoticeVersion; notice(access.manualNotice); }

        // During a verification only the setup screen's status is touched; an open fader screen is
        // left alone so mixing isn't interrupted.
        if (access.verifying) {
            if (!showingControls) {
                if (setupSignedIn != access.signedIn()) showSetup(); else refreshSetupAccessStatus();
            }
            return;
        }

        // Set by onPause while live faders showed. Once the check after resuming allows access,
        // the signature is refreshed, the transport told, and the fader screen rebuilt.
        if (resumeMixerAfterCheck && access.allowed() && !sample) {
            resumeMixerAfterCheck = false;
            policySignature = currentPolicySignature();
            mixer.policyChanged();
            validateMode();
            showMixer();
            return;
        }

        // With access gone, the signature is emptied so a later grant counts as a change, the
        // transport is told, and any open controls give way to setup.
        if (!sample && !access.allowed()) {
            resumeMixerAfterCheck = false;
            policySignature = "";
            if (mixer != null) mixer.policyChanged();
            if (showingControls || setupSignedIn != access.signedIn()) showSetup(); else refreshSetupAccessStatus();
            return;
        }

        // Only a real policy difference reconfigures the transport; sample mode updates the stored
        // signature but never touches the transport.
        String next = currentPolicySignature();
        if (!next.equals(policySignature)) {
            policySignature = next;
            if (!sample && mixer != null) {
                mixer.policyChanged();
                if (!access.allowed()) { showSetup(); return; }
                validateMode();
                if (showingControls) showMixer();
            }
        }
        // Setup is rebuilt only if sign-in flipped. On the live fader screen the welcome line
        // shows "Connecting…" until the next snapshot reports the link state.
        if (!showingControls) {
            if (setupSignedIn != access.signedIn()) showSetup(); else refreshSetupAccessStatus();
        } else if (!sample && welcome != null) {
            welcome.setText("Welcome, " + access.policy.optString("display_name", "User") + "   •   Connecting…");
        }
    }
    /**
     * Joins the policy fields that shape the connection and visible mixes into one string, giving
     * "" when access is not allowed. Example shape:
     * "u1|3|<mixer_url>|<mixer_password>|true|false|false|true|[1,2]|[]".
     */
    private String currentPolicySignature() {
        if (!access.allowed()) return "";
        JSONObject p = access.policy;
        JSONArray aux = p.optJSONArray("allowed_aux");
        JSONArray channels = p.optJSONArray("allowed_channels");
        return p.optString("user_id") + "|" + p.optString("revision") + "|" + p.optString("mixer_url") + "|" + p.optString("mixer_password") + "|" + p.optBoolean("allow_house") + "|" + p.optBoolean("allow_main") + "|" + p.optBoolean("allow_full_console") + "|" + p.optBoolean("all_channels") + "|" + (aux == null ? "[]" : aux.toString()) + "|" + (channels == null ? "[]" : channels.toString());
    }
    /**
     * Updates the current setup widgets in place, so typed text and scroll position survive. Each
     * reference may be null because only one sign-in branch created its widgets.
     */
    private void refreshSetupAccessStatus() {
        if (status != null) status.setText(access.message);

        if (accessFeedback != null) {
            accessFeedback.setText(access.checkFeedback);
            accessFeedback.setTextColor(access.verifying ? YELLOW : 0xFFB9D6CB);
            accessFeedback.setContentDescription(
                    "Mixer access check status: " + access.checkFeedback);
        }

        if (accessCheckButton != null) {
            accessCheckButton.setText(access.verifying ? "Checking access…"
                    : "Check Access Now");
            accessCheckButton.setEnabled(!access.verifying && !access.busy);
        }

        if (openMixerButton != null) openMixerButton.setEnabled(access.allowed());
        if (signInButton != null) {
            signInButton.setText(access.busy ? "Signing in…" : "Sign In");
            signInButton.setEnabled(!access.busy);
        }
        if (mixerAddress != null) {
            mixerAddress.setText("Shared mixer address\n"
                    + (access.allowed()
                        ? access.policy.optString("mixer_url")
                        : "Available after access verification")
                    + "\nYour administrator manages this connection inside the mixer app.");
        }
    }
    /**
     * Sample mode enables everything. Otherwise the policy's feature_access object must hold true
     * for the key, and a missing object or key counts as off.
     */
    private boolean featureEnabled(String key) { return sample || (access.allowed() && access.policy.optJSONObject("feature_access") != null && access.policy.optJSONObject("feature_access").optBoolean(key, false)); }
    private boolean house() { return sample || (access.allowed() && access.policy.optBoolean("allow_house", false)); }
    private boolean master() { return sample || (access.allowed() && access.policy.optBoolean("allow_main", false)); }
    /**
     * Sample mode offers AUX 1 to 10. A live policy may lack allowed_aux, so callers must treat a
     * null result as empty.
     */
    private JSONArray allowedAux() { if (sample) { JSONArray a = new JSONArray(); for (int i = 1; i <= 10; i++) a.put(i); return a; } return access.allowed() ? access.policy.optJSONArray("allowed_aux") : new JSONArray(); }
    /**
     * Pulls aux, page and group back into what the policy allows. Example: page 3 with allow_main
     * and allow_house off and allowed_aux [4] becomes page 0 and aux 4. With no AUX the fallback
     * is House, then Main, and otherwise page 0.
     */
    private void validateMode() {
        JSONArray a = allowedAux() == null ? new JSONArray() : allowedAux(); boolean ok = false;
        for (int i = 0; i < a.length(); i++) if (a.optInt(i) == aux) ok = true;
        // An AUX outside the allowed list falls back to the first allowed entry, or 1 when the
        // list is empty.
        if (!ok) aux = a.optInt(0, 1);
        if ((page == 0 && a.length() == 0) || (page == 2 && !house()) || (page == 3 && !master()) || (page == 1 && !featureEnabled("moreme"))) page = house() ? 2 : (a.length() > 0 ? 0 : (master() ? 3 : 0));
        group = -1;
    }
    /**
     * Rebuilds the whole fader screen: welcome line, tab bar, fader bank and drag strip. Sample
     * data is drawn at once; live mode sends page, AUX and group to the transport, and the
     * snapshots that follow fill the bank through the listener.
     */
    private void showMixer() {
        if (!sample && !access.allowed()) { showSetup(); return; }
        // The screen stays on while controls show; showSetup clears the flag again.
        hideConsole(); showingControls = true; fullConsole = false; reset(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        welcome = text(sample ? "SAMPLE • no mixer commands" : "Welcome, " + access.policy.optString("display_name", "User"), 12); welcome.setSingleLine(true); welcome.setEllipsize(TextUtils.TruncateAt.END); welcome.setPadding(dp(8), 0, dp(8), 0); content.addView(welcome, new LinearLayout.LayoutParams(-1, dp(24)));
        HorizontalScrollView barScroll = new HorizontalScrollView(this); barScroll.setHorizontalScrollBarEnabled(false); bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); barScroll.addView(bar); content.addView(barScroll, new LinearLayout.LayoutParams(-1, dp(48)));
        controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); content.addView(controls, new LinearLayout.LayoutParams(-1, 0, 1));
        // Built with no snapshot so tabs appear before any data; renderSnapshot rebuilds it when
        // bus or group text arrives.
        buildBar(null);
        // Smooth scrolling is off so the drag strip below moves the bank exactly with the finger.
        scroll = new HorizontalScrollView(this); scroll.setFillViewport(true); scroll.setHorizontalScrollBarEnabled(true); scroll.setSmoothScrollingEnabled(false); bank = new LinearLayout(this); bank.setOrientation(LinearLayout.HORIZONTAL); bank.setPadding(dp(4), dp(4), dp(4), dp(4));
        scroll.addView(bank, new FrameLayout.LayoutParams(-2, -1)); controls.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView handle = text("↔  Swipe here to scroll channels", 13);
        handle.setTextColor(Color.rgb(40, 35, 12)); handle.setTypeface(null, Typeface.BOLD); handle.setGravity(Gravity.CENTER);
        handle.setBackgroundColor(YELLOW); handle.setContentDescription("Scroll channels");
        // The yellow strip scrolls the bank by raw screen X, so the view's own motion can't feed
        // back into the delta. Example: down at x=500 with scrollX 200, then a move to x=400,
        // scrolls to 300. Disallowing intercept keeps the parent from taking the gesture.
        handle.setOnTouchListener(new View.OnTouchListener() {
            float start; int offset;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        start = e.getRawX(); offset = scroll.getScrollX();
                        v.getParent().requestDisallowInterceptTouchEvent(true); return true;
                    case MotionEvent.ACTION_MOVE:
                        scroll.scrollTo(offset + Math.round(start - e.getRawX()), 0); return true;
                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                        // performClick keeps the custom touch handling visible to accessibility
                        // click handling.
                        v.getParent().requestDisallowInterceptTouchEvent(false); v.performClick(); return true;
                } return true;
            }
        });
        controls.addView(handle, new LinearLayout.LayoutParams(-1, dp(48)));
        if (sample) renderSnapshot(sampleSnapshot()); else { mixer.mode(page, aux, group); mixer.configure(); }
    }
    /**
     * Rebuilds the tab bar: back arrow, a tab for each permitted page, and on My Mix an AUX
     * chooser plus, on screens at least 600dp wide, a group chooser. The menu button comes last.
     * With a null snapshot the chooser just reads "AUX n".
     */
    private void buildBar(JSONObject snap) {
        if (bar == null) return; bar.removeAllViews(); bar.addView(button("‹", this::showSetup), new LinearLayout.LayoutParams(dp(44), dp(48)));
        if (allowedAux() != null && allowedAux().length() > 0) addTab("My Mix", 0);
        if (featureEnabled("moreme")) addTab("MOREME", 1);
        if (house()) addTab("House", 2); if (master()) addTab("Main", 3);
        if (page == 0) {
            String label = "AUX " + aux; JSONArray buses = snap == null ? null : snap.optJSONArray("buses");
            // Appends the bus name when the snapshot lists this AUX, e.g. aux 2 named "Choir"
            // gives "AUX 2 · Choir".
            if (buses != null) for (int i = 0; i < buses.length(); i++) if (buses.optJSONObject(i).optInt("id") == aux) label = "AUX " + aux + " · " + buses.optJSONObject(i).optString("name");
            Button chooser = button(label + " ▾", () -> chooseAux(snap)); chooser.setSingleLine(true); chooser.setEllipsize(TextUtils.TruncateAt.END);
            // Below 600dp the chooser is held to 100dp and ellipsized so the other tabs still fit.
            bar.addView(chooser, new LinearLayout.LayoutParams(getResources().getConfiguration().screenWidthDp < 600 ? dp(100) : -2, dp(48)));
            // Stored for the menu, which offers Channel View on narrow screens where the group
            // button is not added.
            JSONArray groups = snap == null ? null : snap.optJSONArray("groups"); lastGroups = groups == null ? new JSONArray() : groups;
            if (groups != null && groups.length() > 0 && getResources().getConfiguration().screenWidthDp >= 600) bar.addView(button(group < 0 ? "All Channels ▾" : "View Group ▾", () -> chooseGroup(groups)), new LinearLayout.LayoutParams(-2, dp(48)));
        }
        bar.addView(button("•••", this::menu), new LinearLayout.LayoutParams(dp(48), dp(48)));
    }
    /**
     * Selecting a tab resets the group and rebuilds the screen; the current tab is drawn bold in
     * yellow.
     */
    private void addTab(String name, int value) { Button b = button(name, () -> { page = value; group = -1; showMixer(); }); if (page == value) { b.setTextColor(YELLOW); b.setTypeface(null, Typeface.BOLD); } bar.addView(b, new LinearLayout.LayoutParams(-2, dp(48))); }
    /**
     * Lists only allowed AUX ids, adding each name and a restricted marker when the snapshot has
     * that bus; picking one resets the group and rebuilds.
     */
    private void chooseAux(JSONObject snap) {
        JSONArray a = allowedAux() == null ? new JSONArray() : allowedAux(); JSONArray buses = snap == null ? null : snap.optJSONArray("buses"); String[] names = new String[a.length()]; int[] ids = new int[a.length()];
        for (int i = 0; i < a.length(); i++) { ids[i] = a.optInt(i); names[i] = "AUX " + ids[i]; if (buses != null) for (int j = 0; j < buses.length(); j++) { JSONObject b = buses.optJSONObject(j); if (b.optInt("id") == ids[i]) names[i] += " · " + b.optString("name") + (b.optBoolean("blocked") ? " (restricted)" : ""); } }
        new AlertDialog.Builder(this).setTitle("Choose AUX mix").setItems(names, (d, which) -> { aux = ids[which]; group = -1; showMixer(); }).show();
    }
    private void chooseGroup(JSONArray groups) {
        // Index 0 is the added "All Channels" entry, so group entries are offset by one.
        String[] names = new String[groups.length() + 1]; names[0] = "All Channels"; for (int i = 0; i < groups.length(); i++) names[i + 1] = groups.optJSONObject(i).optString("name");
        // Only the transport mode changes here; clearing both signatures forces the next snapshot
        // to rebuild the bar label and the fader bank.
        new AlertDialog.Builder(this).setTitle("Channel view").setItems(names, (d, which) -> { group = which == 0 ? -1 : groups.optJSONObject(which - 1).optInt("id"); channelSignature = ""; navSignature = ""; mixer.mode(page, aux, group); }).show();
    }
    /**
     * Draws one snapshot, rebuilding the bar or the fader bank only when their signatures change
     * and otherwise updating existing faders in place so touches in progress aren't disturbed.
     */
    private void renderSnapshot(JSONObject snap) {
        if (!sample && !access.allowed()) { showSetup(); return; }
        if (controls == null || bank == null) return;
        welcome.setText(sample ? "SAMPLE • no mixer commands" : "Welcome, " + access.policy.optString("display_name", "User") + "   •   " + (snap.optBoolean("connected") ? "Connected" : "Reconnecting…"));
        // optString on an array yields its JSON text, so any change to a bus or group name changes
        // this signature.
        String nextNav = snap.optString("buses") + snap.optString("groups");
        if (!nextNav.equals(navSignature)) { navSignature = nextNav; buildBar(snap); }
        JSONArray channels = snap.optJSONArray("channels") == null ? new JSONArray() : snap.optJSONArray("channels");
        // Ordered id list, e.g. ids 1, 2, 3 give "1|2|3|".
        StringBuilder keys = new StringBuilder(); for (int i = 0; i < channels.length(); i++) keys.append(channels.optJSONObject(i).optString("id")).append('|');
        // A changed id list or an empty bank (for example after reset) triggers a full rebuild.
        if (!keys.toString().equals(channelSignature) || bank.getChildCount() == 0) {
            // With no channels the snapshot's message, or a connecting note, fills the bank
            // instead.
            channelSignature = keys.toString(); bank.removeAllViews(); faders.clear(); if (channels.length() == 0) { TextView note = text(snap.optString("message", "Connecting to mixer…"), 16); note.setPadding(dp(20), dp(12), dp(20), dp(12)); bank.addView(note, new LinearLayout.LayoutParams(dp(300), -1)); }
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.optJSONObject(i); String key = channel.optString("key"), id = channel.optString("id");
                // Keys starting with "a." and the "m.mix" key get one fixed colour; all others
                // cycle through the palette by position.
                int[] palette = {0xFFD875EF,0xFFF6AE59,0xFF55B4EE,0xFF4CCEC7,0xFFEF75B9}; int color = (key.startsWith("a.") || key.equals("m.mix")) ? 0xFF68D76C : palette[i % palette.length];
                FaderView fader = new FaderView(this, key, color, new FaderView.Change() {
                    public void controls(JSONObject changedChannel) { showAdvancedChannel(changedChannel); }
                    public void level(double value) {
                        // Looks up the fader registered for this id when the event fires, so a
                        // fader dropped from the map sends nothing.
                        FaderView current = faders.get(id); if (current == null) return;
                        if (sample) changeSample(current, value, false); else mixer.write(current.channel(), value, false);
                    }
                    public void mute(boolean muted) {
                        FaderView current = faders.get(id); if (current == null) return;
                        // Mute is sent through the same write call with the mute flag set, 1.0 for
                        // muted and 0.0 for unmuted.
                        if (sample) changeSample(current, muted ? 1.0 : 0.0, true); else mixer.write(current.channel(), muted ? 1.0 : 0.0, true);
                    }
                });
                // Sets the flag the fader reads to decide whether it can open channel controls,
                // before update hands it the channel.
                try { channel.put("canOpenControls", sample || channelHasExtraControls(channel.optString("key"))); } catch (Exception ignored) {}
                fader.update(channel); faders.put(id, fader);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(64), -1); params.setMargins(dp(3), 0, dp(3), 0); bank.addView(fader, params);
            }
        } else for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i); FaderView fader = faders.get(channel.optString("id"));
            if (fader != null) {
                try { channel.put("canOpenControls", sample || channelHasExtraControls(channel.optString("key"))); } catch (Exception ignored) {}
                fader.update(channel);
            }
        }
    }
    /**
     * Extracts an input prefix such as "i.3." from "i.3.mix": one of the letters i, l, p, f or s,
     * a dot, one to three digits and a dot. Keys without it, e.g. "a.1.mix", give "".
     */
    private String inputPrefix(String key) {
        Matcher match = Pattern.compile("^([ilpfs]\\.[0-9]{1,3}\\.)").matcher(key);
        return match.find() ? match.group(1) : "";
    }
    /**
     * True for input channels when any processing feature is on, or when this channel's prefix is
     * listed in allowed_gain_channels; features apply to all inputs, not per channel.
     */
    private boolean channelHasExtraControls(String key) {
        String prefix = inputPrefix(key);
        if (prefix.isEmpty() || !access.allowed()) return false;
        String[] keys = {"pan", "eq", "hpf", "compressor", "gate", "fx", "solo", "gain_all", "phantom", "snapshots"};
        for (String item : keys) if (featureEnabled(item)) return true;
        JSONArray gain = access.policy.optJSONArray("allowed_gain_channels");
        if (gain != null) for (int i = 0; i < gain.length(); i++) if (prefix.equals(gain.optString(i))) return true;
        return false;
    }
    /**
     * Maps each slider alias in the channel dialog to the feature key that gates it; any other
     * alias gets no feature key.
     */
    private String featureForAlias(String alias) {
        switch (alias) {
            case "pan": return "pan"; case "hpf": return "hpf"; case "solo": return "solo";
            case "gate": return "gate"; case "fx": return "fx"; case "compressor": case "compressorRatio": return "compressor";
            case "eqLow": case "eqLowMid": case "eqHighMid": case "eqHigh": case "eqLowFreq": case "eqHighFreq": return "eq";
            default: return "";
        }
    }
    /**
     * Opens the per-channel controls. Sample mode shows a static panel. Live mode reads the
     * channel's values asynchronously, then builds one slider per enabled feature, plus gain and
     * hardware notices.
     */
    private void showAdvancedChannel(JSONObject changedChannel) {
        if (changedChannel == null) return;
        String key = changedChannel.optString("key"), prefix = inputPrefix(key);
        // Passing the prefix works because inputPrefix returns a prefix unchanged.
        if (!sample && (prefix.isEmpty() || !channelHasExtraControls(prefix))) return;
        String title = changedChannel.optString("name", prefix.isEmpty() ? "Sample Channel" : names.channelName(prefix));
        if (sample) {
            new AlertDialog.Builder(this).setTitle(title + " · Sample Controls").setMessage("Example panel only. Live processing requires a Soundcraft connection and your assigned feature switches.").setPositiveButton("Done", null).show(); return;
        }
        if (!access.allowed()) { notice("Check your mixer access to open channel controls."); return; }
        // Runs when the read completes; the destroyed check avoids building dialogs on a closed
        // activity.
        mixer.advancedRead(prefix, (state, problem) -> {
            if (destroyed) return;
            if (problem != null) { new AlertDialog.Builder(this).setTitle("Channel Controls").setMessage(problem).setPositiveButton("OK", null).show(); return; }
            // Missing values become an empty object, so each enabled row reports its parameter as
            // not reported.
            JSONObject values = state == null ? null : state.optJSONObject("values"); if (values == null) values = new JSONObject();
            LinearLayout form = adminColumn(); form.addView(adminDescription("Live settings from Soundcraft · " + title));
            String[][] rows = {{"pan","Pan / Balance"},{"eqLow","EQ Low Gain"},{"eqLowMid","EQ Low Mid"},{"eqHighMid","EQ High Mid"},{"eqHigh","EQ High Gain"},{"eqLowFreq","Low EQ Frequency"},{"eqHighFreq","High EQ Frequency"},{"hpf","High-Pass Filter"},{"compressor","Compressor Threshold"},{"compressorRatio","Compressor Ratio"},{"gate","Gate Threshold"},{"fx","FX Send"},{"solo","Solo / PFL"}};
            int enabledCount = 0;
            for (String[] row : rows) {
                String alias = row[0], feature = featureForAlias(alias);
                if (!featureEnabled(feature)) continue;
                enabledCount++;
                LinearLayout section = adminSection(row[1]);
                if (!values.has(alias) || values.isNull(alias)) { section.addView(adminDescription("This parameter isn't reported by the connected mixer.")); addAdminSection(form, section); continue; }
                final double original = values.optDouble(alias, Double.NaN);
                // Only finite values in 0..1 get a slider, because the slider scale assumes that
                // range.
                if (!Double.isFinite(original) || original < 0 || original > 1) { section.addView(adminDescription("Unsupported mixer value.")); addAdminSection(form, section); continue; }
                final TextView label = adminDescription(String.format(Locale.US, "Current: %.1f%% · Touch slider to adjust", original * 100));
                section.addView(label);
                // The 0..1000 scale gives 0.1% steps; e.g. 0.4235 rounds to progress 424.
                SeekBar seek = new SeekBar(this); seek.setMax(1000); seek.setProgress((int) Math.round(original * 1000)); seek.setContentDescription(row[1]);
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags change the label, so setting progress in code leaves the
                    // current-value text alone.
                    public void onProgressChanged(SeekBar b, int p, boolean user) { if (user) label.setText(String.format(Locale.US, "Selected: %.1f%%", p / 10.0)); }
                    public void onStartTrackingTouch(SeekBar b) {}
                    public void onStopTrackingTouch(SeekBar b) {
                        // Permission is checked again on release, because the policy may have
                        // changed while the dialog was open.
                        if (!featureEnabled(feature) || !access.allowed()) { label.setText("Permission changed. Adjustment blocked."); return; }
                        // The slider is disabled until the write answers, so two writes for one
                        // parameter can't overlap.
                        final double value = b.getProgress() / 1000.0; label.setText("Applying to Soundcraft…"); b.setEnabled(false);
                        mixer.advancedWrite(prefix, alias, value, (result, error) -> {
                            if (destroyed) return; b.setEnabled(true);
                            // Any failure moves the slider back to the value read at open. The
                            // message prefers the transport error, then a missing response, then
                            // the result's own error field.
                            if (error != null || result == null || !result.optBoolean("ok")) { b.setProgress((int) Math.round(original * 1000)); label.setText("Not applied: " + (error == null ? (result == null ? "No mixer response" : result.optString("error", "Mixer declined change")) : error)); return; }
                            label.setText(String.format(Locale.US, "Applied: %.1f%%", value * 100));
                        });
                    }
                });
                section.addView(seek, new LinearLayout.LayoutParams(-1, dp(48))); addAdminSection(form, section);
            }
            // Gain is granted by gain_all or by this prefix in allowed_gain_channels, but the
            // section only shows a locked notice.
            boolean gainAvailable = featureEnabled("gain_all");
            JSONArray gainChannels = access.policy.optJSONArray("allowed_gain_channels");
            if (gainChannels != null) for (int i = 0; i < gainChannels.length(); i++) if (prefix.equals(gainChannels.optString(i))) gainAvailable = true;
            if (gainAvailable) {
                enabledCount++; LinearLayout section = adminSection("Input Gain");
                section.addView(adminDescription("Gain control is locked until the physical preamp patch is verified on the Ui24R. This avoids changing another microphone's gain."));
                addAdminSection(form, section);
            }
            if (featureEnabled("phantom") || featureEnabled("snapshots")) { enabledCount++; form.addView(adminDescription("48V and snapshots require a separately verified hardware path. They are safety-locked in this build.")); }
            // With nothing enabled the dialog still opens, explaining that no controls are
            // assigned.
            if (enabledCount == 0) form.addView(adminDescription("No processing controls assigned. Ask an administrator to enable a feature."));
            ScrollView scroll = new ScrollView(this); scroll.addView(form);
            new AlertDialog.Builder(this).setTitle(title + " · Channel Controls").setView(scroll).setPositiveButton("Done", null).show();
        });
    }
    /**
     * Builds a fake snapshot for the current page. Channels live in sampleChannels under keys like
     * "0:3:5" (page, AUX or 0, index), so sample fader moves survive rebuilds and tab switches.
     */
    private JSONObject sampleSnapshot() {
        JSONObject snap = new JSONObject(); JSONArray channels = new JSONArray(), buses = new JSONArray();
        try {
            for (int i = 1; i <= 10; i++) buses.put(new JSONObject().put("id", i).put("name", i == 1 ? "Worship Team" : "AUX " + i).put("blocked", false));
            String[] names = {"Lead Vocal", "Vocal 2", "Acoustic", "Electric", "Keys", "Bass", "Drums", "Piano", "Steel", "Lapel", "Choir", "Playback"};
            // Main gets 1 channel, My Mix 25 (24 inputs plus the AUX master), the other pages 24.
            int count = page == 3 ? 1 : (page == 0 ? 25 : 24);
            for (int i = 0; i < count; i++) {
                String key = page + ":" + (page == 0 ? aux : 0) + ":" + i; JSONObject existing = sampleChannels.get(key);
                if (existing == null) {
                    // Names repeat after twelve with " 2" added, e.g. index 12 becomes "Lead Vocal
                    // 2".
                    String name = page == 3 ? "Main Master" : (page == 0 && i == 24 ? "AUX Master" : names[i % 12] + (i >= 12 ? " 2" : ""));
                    // Starting level steps through seven values, e.g. index 3 gives 0.4 + 3 ×
                    // 0.045 = 0.535.
                    existing = new JSONObject().put("id", key).put("key", key).put("name", name).put("value", .4 + (i % 7) * .045).put("muted", false).put("muteKey", key + ":mute").put("canWrite", true);
                    sampleChannels.put(key, existing);
                }
                // Display level is value × 66 − 60, so 0.535 shows "-24.7 dB"; every tenth channel
                // shows as clipping.
                existing.put("levelText", String.format(Locale.US, "%.1f dB", existing.optDouble("value") * 66 - 60)); existing.put("meterLevel", (i % 10) * .097); existing.put("clip", i % 10 == 9); channels.put(existing);
            }
            snap.put("connected", true).put("channels", channels).put("buses", buses).put("groups", new JSONArray());
        } catch (Exception ignored) {} return snap;
    }
    /**
     * Edits the sample channel's JSON in place and redraws its fader; a mute value of 1 means
     * muted, and the dB text uses the same formula, so 1.0 shows "6.0 dB".
     */
    private void changeSample(FaderView fader, double value, boolean mute) {
        try { JSONObject channel = fader.channel(); if (mute) channel.put("muted", value == 1); else channel.put("value", value); channel.put("levelText", String.format(Locale.US, "%.1f dB", channel.optDouble("value") * 66 - 60)); fader.update(channel); } catch (Exception ignored) {}
    }
    /**
     * Builds the menu for the current state and dispatches on the chosen label, so a label added
     * here must match its case in the switch. Sample mode hides every item that needs the live
     * mixer or the account.
     */
    private void menu() {
        ArrayList<String> items = new ArrayList<>(); items.add("Back to Setup");
        if (page == 0 && lastGroups.length() > 0) items.add("Channel View");
        if (!sample) { items.add("Check Access Now"); items.add("Admin · Manage Access"); items.add("Reconnect Mixer"); if (access.allowed() && access.policy.optBoolean("can_sync")) items.add("Sync Mixer Names"); if (access.allowed() && access.policy.optBoolean("allow_full_console")) items.add("Full Console"); items.add("Sign Out"); }
        items.add("Help & Privacy");
        new AlertDialog.Builder(this).setItems(items.toArray(new String[0]), (d, which) -> {
            String item = items.get(which);
            switch (item) {
                case "Back to Setup": showSetup(); break;
                case "Channel View": chooseGroup(lastGroups); break;
                case "Reconnect Mixer": mixer.retry(); break;
                case "Sync Mixer Names": catalog(); break;
                case "Check Access Now": notice("Checking Supabase permissions…"); access.verify(true); break;
                case "Admin · Manage Access": showAdminHome(); break;
                case "Full Console": openFullConsole(); break;
                // Sample mode is cleared first; the access callback from signOut then brings back
                // the setup screen.
                case "Sign Out": sample = false; access.signOut(); break;
                default: help();
            }
        }).show();
    }
    /**
     * Runs the name sync in a dialog: read names from the connected mixer, upload them, then
     * accept the saved copy back into the name store. The positive click is replaced in the show
     * listener so the dialog stays open through each step.
     */
    private void catalog() {
        if (!access.allowed() || !access.policy.optBoolean("can_sync")) return;
        TextView message = text("Read current input names, AUX names, and view-group assignments from the connected mixer, then save them to Supabase. Fader levels and mixer passwords are not uploaded.", 16); message.setPadding(dp(20), dp(12), dp(20), dp(12));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Mixer Catalog Sync").setView(message).setNegativeButton("Done", null).setPositiveButton("Sync Mixer Names", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); message.setText("Reading the connected mixer…");
            mixer.catalog((payload, problem) -> {
                if (problem != null) { message.setText(problem); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); return; }
                message.setText("Uploading mixer names…");
                access.uploadCatalog(payload, (saved, saveError) -> {
                    // Success needs both no upload error and the store accepting the returned
                    // catalog; either failure reports the reason and re-enables the button.
                    if (saveError == null && names.acceptSaved(saved)) {
                        message.setText("Verified! " + names.savedChannelCount() + " channels and " + names.savedAuxCount() + " AUX outputs were saved to Supabase and read back successfully.\nLast sync: " + names.syncedAt());
                    } else {
                        message.setText("Sync failed: " + (saveError == null ? "Saved names could not be loaded back into Admin Access." : saveError));
                    }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                });
            });
        }));
        dialog.show();
    }
    /**
     * Puts the web view back to full size beneath an opaque, clickable content layer and hides it
     * from accessibility again.
     */
    private void hideConsole() {
        mixer.web.setAlpha(1);
        mixer.web.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        mixer.web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        content.setBackgroundColor(BG);
        content.setClickable(true);
        content.bringToFront();
    }
    /**
     * Only for policies with allow_full_console. Content shrinks to a return button, and the web
     * view sits under it with a 48dp top margin. Content is then made transparent and
     * non-clickable so touches reach the page; bringing the web view forward before the content
     * keeps the return strip on top.
     */
    private void openFullConsole() {
        if (!access.allowed() || !access.policy.optBoolean("allow_full_console")) return;
        fullConsole = true; content.removeAllViews(); content.addView(button("‹ Return to Faders", () -> { hideConsole(); showMixer(); }), new LinearLayout.LayoutParams(-1, dp(48)));
        mixer.web.setAlpha(1); mixer.web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO); content.setClickable(false); FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1); params.topMargin = dp(48); mixer.web.setLayoutParams(params); mixer.web.bringToFront(); content.bringToFront(); content.setBackgroundColor(Color.TRANSPARENT);
    }
    private void help() {
        new AlertDialog.Builder(this).setTitle("Midway Mixer Control").setMessage("Your church-account login is verified directly with Supabase. Mixer controls communicate directly with the Soundcraft Ui24R on your church Wi-Fi.\n\nAccess is checked when opening or returning to the app, or when you tap Check Access Now. No repeated cloud checks occur during an active mixing session. Permission changes while the app remains open take effect on the next access check.\n\nUse Admin Login to manage users and the shared mixer connection if you are a Church Admin. Drag only the silver fader handles; scroll with the yellow strip. A temporary cloud outage won't interrupt an active, already-verified mixer session.\n\nController only: no audio monitoring or recording.\nVersion 1.2 (23)").setPositiveButton("Done", null).show();
    }
    private TextView adminLabel(String value) { TextView label = text(value, 15); label.setPadding(dp(4), dp(8), dp(4), dp(4)); return label; }
    private TextView adminDescription(String value) { TextView note = text(value, 12); note.setTextColor(0xFF9FB0BD); note.setPadding(dp(8), dp(1), dp(8), dp(12)); return note; }
    private Switch adminToggle(String label, boolean checked) { Switch toggle = new Switch(this); toggle.setText(label); toggle.setTextColor(Color.WHITE); toggle.setTextSize(15); toggle.setChecked(checked); toggle.setPadding(dp(10), dp(4), dp(10), dp(4)); toggle.setMinHeight(dp(51)); return toggle; }
    private LinearLayout adminSection(String title) { LinearLayout section = new LinearLayout(this); section.setOrientation(LinearLayout.VERTICAL); section.setPadding(dp(10), dp(12), dp(10), dp(12)); GradientDrawable background = new GradientDrawable(); background.setColor(0xFF1D2530); background.setCornerRadius(dp(17)); background.setStroke(dp(1), 0xFF384553); section.setBackground(background); TextView heading = text(title, 17); heading.setTypeface(null, Typeface.BOLD); heading.setTextColor(0xFFE3F0F7); heading.setPadding(dp(8), dp(3), dp(8), dp(9)); section.addView(heading); return section; }
    private void addAdminSection(LinearLayout form, LinearLayout section) { LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.setMargins(0, 0, 0, dp(12)); form.addView(section, layout); }
    /**
     * Adds a header button that flips the body's visibility and its arrow, and returns the body
     * for the caller to fill.
     */
    private LinearLayout collapsible(LinearLayout parent, String title, boolean startOpen) {
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setVisibility(startOpen ? View.VISIBLE : View.GONE);
        Button header = button((startOpen ? "▾  " : "▸  ") + title, () -> body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        header.setOnClickListener(v -> { boolean show = body.getVisibility() != View.VISIBLE; body.setVisibility(show ? View.VISIBLE : View.GONE); header.setText((show ? "▾  " : "▸  ") + title); });
        parent.addView(header, new LinearLayout.LayoutParams(-1, dp(44))); parent.addView(body); return body;
    }
    private EditText adminText(String value, String hint) { EditText field = new EditText(this); field.setSingleLine(true); field.setText(value); field.setHint(hint); field.setTextColor(Color.WHITE); field.setHintTextColor(0xFFAAAAAA); field.setTextSize(15); field.setPadding(dp(8), dp(8), dp(8), dp(8)); return field; }
    private LinearLayout adminColumn() { LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(16), dp(12), dp(16), dp(16)); return form; }
    /**
     * Needs only sign-in, not mixer access; the server calls made from each option decide what the
     * account may do.
     */
    private void showAdminHome() {
        if (!access.signedIn()) { notice("Sign in before opening Mixer Admin."); return; }
        new AlertDialog.Builder(this).setTitle("Mixer Admin").setItems(new String[]{"Manage Musicians & Permissions", "Shared Mixer Connection", "Saved Mixer Names & Sync Status"}, (d, which) -> { if (which == 0) showAdminUsers(); else if (which == 1) showAdminConnection(); else showSavedNames(); }).setNegativeButton("Cancel", null).show();
    }
    /**
     * Loads the saved name catalog and notes an error when the fetch fails or when nothing usable
     * came back and nothing was stored before; done runs in every case.
     */
    private void refreshNameCatalog(Runnable done) { access.catalogGet((catalog, error) -> { if (error != null) names.noteError(error); else if (!names.acceptSaved(catalog) && !names.hasSavedNames()) names.noteError("No saved names yet. Use Sync Mixer Names at church."); done.run(); }); }
    /**
     * Shows the name store's status and, when saved names exist, the ten AUX labels and every
     * saved input label.
     */
    private void showSavedNames() {
        notice("Loading saved names from Supabase…");
        refreshNameCatalog(() -> { if (destroyed) return;
            LinearLayout form = adminColumn(); form.addView(adminLabel(names.statusText()));
            form.addView(adminDescription("Fader labels always come directly from Soundcraft when connected. This saved list is for remote administration only."));
            if (names.hasSavedNames()) {
                form.addView(adminLabel("Saved AUX Labels")); for (int i = 1; i <= 10; i++) form.addView(adminDescription("AUX " + i + "  ·  " + names.auxName(i)));
                form.addView(adminLabel("Saved Input Labels")); for (String key : names.inputKeys()) form.addView(adminDescription(names.friendlyID(key) + "  ·  " + names.channelName(key)));
            }
            ScrollView scroll = new ScrollView(this); scroll.addView(form);
            new AlertDialog.Builder(this).setTitle("Saved Mixer Names & Sync Status").setView(scroll).setPositiveButton("Done", null).show();
        });
    }
    /**
     * Names are refreshed before the user list loads, so the editor's AUX and input labels are
     * current.
     */
    private void showAdminUsers() {
        notice("Loading permissions and saved names…");
        refreshNameCatalog(() -> access.adminUsers((result, error) -> {
            if (destroyed) return;
            if (error != null) { new AlertDialog.Builder(this).setTitle("Admin Access").setMessage(error).setPositiveButton("OK", null).show(); return; }
            JSONArray users = result.optJSONArray("users"); if (users == null || users.length() == 0) { notice("No church accounts were found."); return; }
            String[] labels = new String[users.length()];
            for (int i = 0; i < users.length(); i++) { JSONObject u = users.optJSONObject(i); labels[i] = u.optString("display_name", u.optString("email", "Account")) + (u.optBoolean("enabled") ? "  ·  Enabled" : "  ·  Off"); }
            new AlertDialog.Builder(this).setTitle("Manage Musicians & Permissions").setItems(labels, (d, i) -> showAdminEditor(users.optJSONObject(i))).setNegativeButton("Done", null).show();
        }));
    }
    /**
     * Builds the permission form from one user's JSON; a missing key leaves its switch off. Switch
     * references are kept in local maps so the save handler can read them back.
     */
    private void showAdminEditor(JSONObject user) {
        if (user == null) return;
        LinearLayout form = adminColumn(); form.addView(adminDescription(user.optString("display_name", "") + "\n" + user.optString("email", "")));
        LinearLayout account = adminSection("Account Access");
        Switch enabled = adminToggle("Allow Mixer Control", user.optBoolean("enabled", false)); account.addView(enabled);
        account.addView(adminDescription("Only enabled controls appear. New permissions are OFF by default.")); addAdminSection(form, account);
        LinearLayout mixes = adminSection("Mix Access");
        Switch house = adminToggle("House", user.optBoolean("allow_house", false)); mixes.addView(house);
        Switch main = adminToggle("Main", user.optBoolean("allow_main", false)); mixes.addView(main);
        JSONArray savedAux = user.optJSONArray("allowed_aux"); Switch[] aux = new Switch[10];
        LinearLayout auxBody = collapsible(mixes, "AUX Mixes (1–10)", true);
        // The saved name is appended only when it differs from the default "AUX n".
        for (int i = 0; i < 10; i++) { int value = i + 1; boolean checked = false; if (savedAux != null) for (int j = 0; j < savedAux.length(); j++) if (savedAux.optInt(j) == value) checked = true; String label = names.auxName(value); aux[i] = adminToggle("AUX " + value + (label.equals("AUX " + value) ? "" : "  ·  " + label), checked); auxBody.addView(aux[i]); }
        mixes.addView(adminDescription("Every assigned AUX automatically includes its own master volume. No separate AUX-master switch is required.")); addAdminSection(form, mixes);
        LinearLayout inputs = adminSection("Visible Input Channels");
        Switch allChannels = adminToggle("All inputs in assigned mixes", user.optBoolean("all_channels", false)); inputs.addView(allChannels);
        LinearLayout channelBody = collapsible(inputs, "Choose Individual Inputs", false); Map<String, Switch> channels = new LinkedHashMap<>(); Set<String> savedChannels = stringSet(user.optJSONArray("allowed_channels"));
        for (String key : names.inputKeys()) { Switch toggle = adminToggle(names.channelName(key) + "  ·  " + names.friendlyID(key), savedChannels.contains(key)); channels.put(key, toggle); channelBody.addView(toggle); }
        // Turning on all inputs hides the individual input list.
        allChannels.setOnCheckedChangeListener((button, checked) -> channelBody.setVisibility(checked ? View.GONE : View.VISIBLE));
        inputs.addView(adminDescription("Live Soundcraft labels when connected, or last verified Supabase names when away from church.")); inputs.addView(adminDescription(names.source() + "  •  " + names.savedChannelCount() + " saved names")); addAdminSection(form, inputs);
        JSONObject saved = user.optJSONObject("feature_access"); Map<String, Switch> features = new LinkedHashMap<>();
        // Each row is a section title followed by key/label pairs, read two at a time from index
        // 1; e.g. the last row yields moreme and solo.
        String[][] featureGroups = {{"Channel Actions", "mute", "Mute", "pan", "Pan / Balance", "eq", "Channel EQ", "hpf", "High-Pass Filter"}, {"Dynamics & Effects", "compressor", "Compressor", "gate", "Noise Gate", "fx", "Effects Sends"}, {"Mix Extras", "moreme", "MoreMe", "solo", "Solo / PFL"}};
        for (String[] group : featureGroups) {
            LinearLayout section = adminSection(group[0]); LinearLayout body = collapsible(section, "Choose Controls", false);
            for (int i = 1; i < group.length; i += 2) { Switch toggle = adminToggle(group[i + 1], saved != null && saved.optBoolean(group[i], false)); features.put(group[i], toggle); body.addView(toggle); }
            addAdminSection(form, section);
        }
        LinearLayout gainSection = adminSection("Gain — Restricted"); Switch gainAll = adminToggle("Gain on all inputs", saved != null && saved.optBoolean("gain_all", false)); gainSection.addView(gainAll); features.put("gain_all", gainAll);
        LinearLayout gainBody = collapsible(gainSection, "Choose Gain-Enabled Inputs", false); Set<String> savedGain = stringSet(user.optJSONArray("allowed_gain_channels")); Map<String, Switch> gainChannels = new LinkedHashMap<>();
        // Only keys starting with "i." can receive per-input gain.
        for (String key : names.inputKeys()) if (key.startsWith("i.")) { Switch toggle = adminToggle(names.channelName(key) + "  ·  " + names.friendlyID(key), savedGain.contains(key)); gainChannels.put(key, toggle); gainBody.addView(toggle); }
        gainAll.setOnCheckedChangeListener((button, checked) -> gainBody.setVisibility(checked ? View.GONE : View.VISIBLE)); gainSection.addView(adminDescription("Input gain affects every mix. Actual gain controls remain locked until verified on the Ui24R.")); addAdminSection(form, gainSection);
        LinearLayout advanced = adminSection("Advanced & Administration");
        LinearLayout riskBody = collapsible(advanced, "High-Risk Actions", false); String[][] risk = {{"phantom", "48V Phantom Power"}, {"snapshots", "Snapshots / Presets"}};
        for (String[] item : risk) { Switch toggle = adminToggle(item[1], saved != null && saved.optBoolean(item[0], false)); features.put(item[0], toggle); riskBody.addView(toggle); }
        Switch full = adminToggle("Full Soundcraft Console", user.optBoolean("allow_full_console", false)); advanced.addView(full); Switch sync = adminToggle("May Sync Mixer Names", user.optBoolean("can_sync", false)); advanced.addView(sync);
        advanced.addView(adminDescription("High-risk controls will not be activated until validated on the live mixer. Granting a toggle never bypasses hardware safety.")); addAdminSection(form, advanced);
        TextView safetyNote = adminDescription("Changes take effect on the next access check. The musician will only see authorized controls."); form.addView(safetyNote);
        // Clears every switch in the form only; nothing is sent until Save Changes.
        form.addView(button("Switch Everything Off", () -> new AlertDialog.Builder(this).setTitle("Disable all access for this musician?").setMessage("This changes the form only. You still must tap Save Changes.").setNegativeButton("Cancel", null).setPositiveButton("Switch All Off", (d, which) -> { enabled.setChecked(false); house.setChecked(false); main.setChecked(false); allChannels.setChecked(false); gainAll.setChecked(false); full.setChecked(false); sync.setChecked(false); for (Switch a : aux) a.setChecked(false); for (Switch c : channels.values()) c.setChecked(false); for (Switch c : gainChannels.values()) c.setChecked(false); for (Switch f : features.values()) f.setChecked(false); safetyNote.setText("All controls are now OFF. Tap Save Changes to apply."); }).show()), new LinearLayout.LayoutParams(-1, dp(52)));
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Musician Permissions · " + user.optString("display_name", user.optString("email"))).setView(scroll).setPositiveButton("Save Changes", null).setNegativeButton("Cancel", null).create();
        // The positive click is replaced after show so the dialog stays open while saving and
        // after a failed save.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            JSONObject next = new JSONObject(), featureJson = new JSONObject(); JSONArray auxArray = new JSONArray(), channelArray = new JSONArray(), gainChannelArray = new JSONArray();
            try {
                next.put("enabled", enabled.isChecked()).put("allow_house", house.isChecked()).put("allow_main", main.isChecked());
                // Switch position i stores AUX number i + 1.
                for (int i = 0; i < aux.length; i++) if (aux[i].isChecked()) auxArray.put(i + 1);
                for (Map.Entry<String, Switch> e : channels.entrySet()) if (e.getValue().isChecked()) channelArray.put(e.getKey());
                for (Map.Entry<String, Switch> e : gainChannels.entrySet()) if (e.getValue().isChecked()) gainChannelArray.put(e.getKey());
                // Every feature switch is written, so unchecked features are saved as explicit
                // false.
                for (Map.Entry<String, Switch> e : features.entrySet()) featureJson.put(e.getKey(), e.getValue().isChecked());
                next.put("allowed_aux", auxArray).put("all_channels", allChannels.isChecked()).put("allowed_channels", channelArray).put("allowed_gain_channels", gainChannelArray).put("feature_access", featureJson)
                        .put("allow_full_console", full.isChecked()).put("can_sync", sync.isChecked());
            } catch (Exception e) { safetyNote.setText("Could not prepare permissions."); return; }
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE); save.setEnabled(false); safetyNote.setText("Saving permissions to Supabase…");
            // The save is keyed by the user's user_id; the dialog closes only when no error comes
            // back.
            access.adminSave(user.optString("user_id"), next, (result, error) -> {
                if (error != null) { safetyNote.setText("Save failed: " + error); save.setEnabled(true); return; }
                dialog.dismiss(); notice("Access saved. Changes apply on the next access check.");
            });
        }));
        dialog.show();
    }
    /**
     * Collects non-empty strings from a possibly null array, so the form's membership checks never
     * fail on a missing list.
     */
    private Set<String> stringSet(JSONArray array) { Set<String> values = new HashSet<>(); if (array != null) for (int i = 0; i < array.length(); i++) { String value = array.optString(i); if (!value.isEmpty()) values.add(value); } return values; }
    /**
     * Loads the shared connection and lets an admin save a new address and password. The password
     * field starts empty, and its text is sent as typed.
     */
    private void showAdminConnection() {
        notice("Loading mixer connection from Supabase…");
        access.connectionGet((result, error) -> {
            if (destroyed) return;
            if (error != null) { new AlertDialog.Builder(this).setTitle("Admin Access").setMessage(error).setPositiveButton("OK", null).show(); return; }
            LinearLayout form = adminColumn(); form.addView(adminLabel("Ui24R address on church Wi-Fi"));
            EditText url = adminText(result.optString("mixer_url", "http://192.168.1.100"), "http://192.168.1.100"); form.addView(url);
            form.addView(adminLabel("Shared Soundcraft password"));
            EditText password = adminText("", "Leave blank to keep the current password"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); form.addView(password);
            TextView savedState = adminLabel(result.optBoolean("saved") ? "Mixer password is securely stored. Leave blank to keep it." : "No mixer password is configured yet."); form.addView(savedState);
            ScrollView scroll = new ScrollView(this); scroll.addView(form);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Shared Mixer Connection").setView(scroll).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                // The password field is emptied as soon as it is read.
                String address = url.getText().toString().trim(), secret = password.getText().toString(); password.setText("");
                Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE); save.setEnabled(false); savedState.setText("Saving to Supabase…");
                access.connectionSave(address, secret, (saved, saveError) -> {
                    if (saveError != null) { savedState.setText("Save failed: " + saveError); save.setEnabled(true); return; }
                    dialog.dismiss(); notice("Mixer connection saved. Reopen the mixer app to apply it.");
                });
            }));
            dialog.show();
        });
    }
    /**
     * Drops a toast whose text matches the last one shown within 5000 ms of elapsed realtime.
     * Example: the same text at 1000 ms and 4000 ms shows once, and again at 7000 ms; any
     * different text always shows.
     */
    private void notice(String value) { long now = SystemClock.elapsedRealtime(); if (value.equals(lastNoticeText) && now - lastNoticeTime <= 5000) return; lastNoticeTime = now; lastNoticeText = value; Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }
    /**
     * When this runs, the current screen is rebuilt so width-dependent layout, such as the 600dp
     * chooser rule, is recomputed. Full-console mode is left alone so the web page isn't
     * disturbed.
     */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (!fullConsole) {
            if (showingControls) showMixer();
            else showSetup();
        }
    }
    /**
     * Both clients are told the app is in front; AccessClient then runs its own foreground
     * handling.
     */
    @Override protected void onResume() { super.onResume(); if (access != null) access.foreground(); if (mixer != null) mixer.foreground(true); }
    @Override protected void onPause() {
        // Set before anything is backgrounded, so the check after resuming can restore the live
        // fader screen.
        if (showingControls && !sample) resumeMixerAfterCheck = true;
        if (mixer != null) mixer.foreground(false);
        if (access != null) access.background();
        super.onPause();
    }
    /**
     * Back steps from full console to faders, from faders to setup, and only then leaves the
     * activity.
     */
    @SuppressWarnings("deprecation") @Override public void onBackPressed() { if (showingControls) { if (fullConsole) { fullConsole = false; hideConsole(); showMixer(); } else showSetup(); } else super.onBackPressed(); }
    /**
     * destroyed is set first so async callbacks arriving during teardown return early; queued
     * handler work is dropped and both clients closed.
     */
    @Override protected void onDestroy() { destroyed = true; main.removeCallbacksAndMessages(null); if (mixer != null) mixer.close(); if (access != null) access.close(); super.onDestroy(); }
}
