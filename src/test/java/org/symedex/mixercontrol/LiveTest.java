/*
 * Opens the live fader screen with SupabaseStandIn and MixerStandIn both started before each
 * launch. The tests check that moves reach the mixer, that a musician's grant limits what the page
 * shows and accepts, and that a reconnect, an engine crash, full console and name sync all come
 * back to a working bank. Results are read on both sides: the fader views' channel JSON, the
 * page's window.midwayMixer object through screen.eval, and the values MixerStandIn holds.
 */
package org.symedex.mixercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MixerStandIn;
import stubs.SupabaseStandIn;

/** The live jobs: the app's WebView runs in Chromium against the mixer and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private Screen screen; private MixerStandIn mixer;
    @Before public void start() throws Exception { SupabaseStandIn.start(); mixer = MixerStandIn.start(); screen = Screen.launch(); }
    @After public void end() { screen.close(); }

    /**
     * Waits for the header to read Connected and the first fader to have height, because drags and
     * touches need laid-out views.
     */
    private List<FaderView> open(String email, String password, String name) {
        screen.signIn(email, password); screen.tap("Open Mixer");
        screen.waitFor("live faders", () -> screen.shows("Welcome, " + name + "   •   Connected") && !screen.faders().isEmpty() && screen.faders().get(0).getHeight() > 0);
        return screen.faders();
    }
    /**
     * Finds a fader by its channel name and fails the test if none matches.
     */
    private FaderView fader(String name) { for (FaderView fader : screen.faders()) if (fader.channel().optString("name").equals(name)) return fader; throw new AssertionError("No fader " + name); }
    /**
     * Joins the names with a trailing bar, so every expected bank ends in one.
     */
    private static String names(List<FaderView> bank) { StringBuilder all = new StringBuilder(); for (FaderView fader : bank) all.append(fader.channel().optString("name")).append('|'); return all.toString(); }

    @Test public void openMixerDrawsTheMixerAndMovesReachIt() {
        List<FaderView> bank = open("maria@church.example", "maria-pass", "Maria Keys");
        assertEquals("Lead Vocal|Alto|Acoustic|Keys|Bass|Kick|Snare|Playback|Worship Team|", names(bank));
        assertEquals("-27.0 dB", bank.get(0).channel().optString("levelText"));
        // A negative drag moves the first fader up, so its level on the first AUX is expected to
        // rise above 0.5.
        screen.drag(bank.get(0), -80);
        screen.waitFor("the level on the mixer", () -> mixer.value("i.0.aux.0.value") > 0.5);
        screen.mute(fader("Alto"));
        // Keys read i, channel index, aux, aux index, then value or mute, so Alto, the second
        // channel on AUX 1, maps to i.1.aux.0.
        screen.waitFor("the mute on the mixer", () -> mixer.value("i.1.aux.0.mute") == 1);
        screen.waitFor("the mute shown", () -> fader("Alto").channel().optBoolean("muted"));
    }

    @Test public void onlyGrantedChannelsShowAndOtherAuxAreRestricted() throws Exception {
        List<FaderView> bank = open("sam@church.example", "sam-pass", "Sam Bass");
        assertEquals("Kick|Snare|Bass IEM|", names(bank));
        // No muteKey is expected on the first fader of this limited bank.
        assertFalse(bank.get(0).channel().has("muteKey"));
        // Page results come back as JSON text decoded by MixerTransport.decode: the first bus must
        // be blocked, the third must be open, and no channels are returned.
        JSONObject snapshot = MixerTransport.decode(screen.eval("JSON.stringify(window.midwayMixer.snapshot(0, 1, -1))"));
        assertTrue(snapshot.getJSONArray("buses").getJSONObject(0).getBoolean("blocked"));
        assertFalse(snapshot.getJSONArray("buses").getJSONObject(2).getBoolean("blocked"));
        assertEquals(0, snapshot.getJSONArray("channels").length());
        // A write outside the grant must be refused by the page and leave the mixer value at 0.5.
        JSONObject write = MixerTransport.decode(screen.eval("window.midwayMixer.write({key:'i.5.aux.0.value',value:1,mute:false,page:0,aux:1,group:-1})"));
        assertFalse(write.getBoolean("ok"));
        assertEquals(0.5, mixer.value("i.5.aux.0.value"), 0);
    }

    @Test public void aRefusedMixerPasswordLeavesTheBankDisconnectedAndSaysWhy() throws Exception {
        Screen.asAdmin("admin_save_connection", new JSONObject().put("mixer_url", "http://127.0.0.1:18170").put("mixer_password", "not-the-password"));
        screen.signIn("maria@church.example", "maria-pass"); screen.tap("Open Mixer");
        // The bank's note is drawn when the bank is built, so the tab is opened again until the mixer has answered.
        screen.waitFor("the refusal", () -> { screen.tap("My Mix"); return screen.shows("The mixer refused the shared password."); });
        // After the refusal the header still reads Reconnecting and the bank stays empty.
        assertTrue(screen.shows("Welcome, Maria Keys   •   Reconnecting…"));
        assertTrue(screen.faders().isEmpty());
    }

    @Test public void aPolicyWithNoAuxListStillOpensTheAuxChooser() throws Exception {
        Screen.asAdmin("admin_save_user", new JSONObject().put("user_id", "u-sam").put("access", new JSONObject().put("enabled", true)));
        screen.signIn("sam@church.example", "sam-pass"); screen.tap("Open Mixer");
        screen.tap("AUX 1 ▾");
        assertTrue(screen.shows("Choose AUX mix"));
    }

    @Test public void channelControlsReadAndAdjustTheMixer() {
        open("maria@church.example", "maria-pass", "Maria Keys");
        FaderView vocal = fader("Lead Vocal");
        // The touch at dp(70) on the fader is what opens the channel controls panel.
        screen.touch(vocal, vocal.dp(70), 0);
        screen.waitFor("the channel controls", () -> screen.shows("Live settings from Soundcraft · Lead Vocal"));
        assertTrue(screen.shows("Current: 50.0% · Touch slider to adjust"));
        assertFalse(screen.shows("High-Pass Filter"));
        SeekBar pan = seek("Pan / Balance");
        // setProgress alone does not end a touch, so the stop-tracking listener is called directly
        // to send the value; a progress of 800 is expected to show as 80.0% and reach the mixer as
        // 0.8.
        pan.setProgress(800);
        shadowOf(pan).getOnSeekBarChangeListener().onStopTrackingTouch(pan);
        screen.waitFor("the answer", () -> screen.shows("Applied: 80.0%"));
        screen.waitFor("the pan on the mixer", () -> mixer.value("i.0.pan") == 0.8);
    }
    private SeekBar seek(String description) {
        // Looks up the slider by content description under the top view.
        ArrayList<View> found = new ArrayList<>(); screen.top().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view instanceof SeekBar) return (SeekBar) view;
        throw new AssertionError("No slider " + description);
    }

    @Test public void channelViewNarrowsTheBankToAGroup() {
        open("admin@church.example", "admin-pass", "Church Admin");
        screen.waitFor("the group button", () -> screen.shows("All Channels ▾"));
        // Picking Vocals must narrow the bank to two inputs plus the Worship Team bus fader.
        screen.tap("All Channels ▾"); screen.choose("Vocals");
        screen.waitFor("the group", () -> names(screen.faders()).equals("Lead Vocal|Alto|Worship Team|"));
    }

    @Test public void reconnectAndAnEngineLossComeBackToLiveFaders() {
        open("maria@church.example", "maria-pass", "Maria Keys");
        // performance.timeOrigin changes only when the page loads again, which tells a real reload
        // apart from a reconnect inside the same page.
        String page = screen.eval("performance.timeOrigin");
        screen.tap("•••"); screen.choose("Reconnect Mixer");
        screen.waitFor("a reloaded, connected page", () -> !screen.eval("performance.timeOrigin").equals(page) && screen.eval("!!window.midwayMixer && window.midwayMixer.snapshot(0, 1, -1).connected").equals("true"));
        screen.waitFor("live faders again", () -> screen.shows("Welcome, Maria Keys   •   Connected") && screen.faders().size() == 9);
        WebView before = screen.web();
        before.loadUrl("chrome://crash");
        screen.waitFor("a new engine", () -> screen.web() != before);
        screen.waitFor("live faders after the restart", () -> screen.shows("Welcome, Maria Keys   •   Connected") && screen.faders().size() == 9);
        assertNotSame(before, screen.web());
    }

    @Test public void syncMixerNamesSavesWhatSavedNamesThenShows() {
        open("admin@church.example", "admin-pass", "Church Admin");
        screen.tap("•••"); screen.choose("Sync Mixer Names");
        screen.tap("Sync Mixer Names");
        // The sync reports 8 channels and 10 AUX outputs verified, and the saved names dialog then
        // lists them down to the eighth input.
        screen.waitFor("the sync", () -> screen.shows("Verified! 8 channels and 10 AUX outputs were saved to Supabase and read back successfully."));
        screen.tap("Done");
        screen.tap("•••"); screen.choose("Admin · Manage Access"); screen.choose("Saved Mixer Names & Sync Status");
        screen.waitFor("the saved names", () -> screen.shows("AUX 3  ·  Bass IEM"));
        assertTrue(screen.shows("Input 8  ·  Playback"));
    }

    @Test public void fullConsoleUncoversTheMixerPageAndReturns() {
        open("admin@church.example", "admin-pass", "Church Admin");
        screen.tap("•••"); screen.choose("Full Console");
        assertTrue(screen.shows("‹ Return to Faders"));
        // Full console leaves a 48 dp bar above the WebView for the return button, while the
        // WebView shows the mixer's own page.
        assertEquals(screen.activity().dp(48), ((FrameLayout.LayoutParams) screen.web().getLayoutParams()).topMargin);
        // eval returns JSON, so the heading text arrives in quotes.
        assertEquals("\"Mixer console\"", screen.eval("document.querySelector('h1').textContent"));
        screen.tap("‹ Return to Faders");
        screen.waitFor("the faders", () -> screen.faders().size() > 0);
        screen.tap("•••"); screen.choose("Full Console");
        // Back from full console must return to the faders, just as the return button does.
        screen.activity().onBackPressed();
        screen.waitFor("the faders after Back", () -> screen.faders().size() > 0 && !screen.shows("‹ Return to Faders"));
    }
}
