/*
 * Runs the sample-data fader screen, opened from the setup screen before each test, with no mixer
 * started; the header's SAMPLE note marks that no mixer commands are sent. The tests cover
 * dragging and muting, a two-finger gesture, tabs and the AUX chooser, the help text, Back and
 * rotation.
 */
package org.symedex.mixercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.MotionEvent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SupabaseStandIn;

/** The sample-data fader screen, Help & Privacy, Back and rotation. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private Screen screen;
    /**
     * Each test waits until the first fader has height, because touches need a laid-out view.
     */
    @Before public void start() throws Exception { SupabaseStandIn.start(); screen = Screen.launch(); screen.tap("Preview with Sample Data"); screen.waitFor("layout", () -> screen.faders().get(0).getHeight() > 0); }
    @After public void end() { screen.close(); }

    @Test public void sampleFadersMoveAndMute() {
        assertTrue(screen.shows("SAMPLE • no mixer commands"));
        List<FaderView> bank = screen.faders();
        assertEquals(25, bank.size());
        assertEquals("AUX Master", bank.get(24).channel().optString("name"));
        FaderView vocal = bank.get(0); String before = vocal.channel().optString("levelText");
        screen.drag(vocal, -60);
        assertNotEquals(before, vocal.channel().optString("levelText"));
        assertTrue(vocal.channel().optDouble("value") > 0.4);
        screen.mute(vocal);
        assertTrue(vocal.channel().optBoolean("muted"));
    }

    @Test public void aDragEndsWhenTheLastOfTwoFingersLifts() {
        FaderView vocal = screen.faders().get(0); float y = screen.handle(vocal);
        // Finger id 0 goes down, id 1 joins at pointer index 1, the first lifts, then the second
        // ends the gesture; the mute that follows works only if the drag was released.
        vocal.dispatchTouchEvent(fingers(vocal, MotionEvent.ACTION_DOWN, y, 0));
        vocal.dispatchTouchEvent(fingers(vocal, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, 0, 1));
        vocal.dispatchTouchEvent(fingers(vocal, MotionEvent.ACTION_POINTER_UP, y, 0, 1));
        vocal.dispatchTouchEvent(fingers(vocal, MotionEvent.ACTION_UP, y, 1));
        screen.mute(vocal);
        assertTrue(vocal.channel().optBoolean("muted"));
    }
    /** One event of a gesture whose fingers, with the given ids, all stand at height y. */
    private static MotionEvent fingers(FaderView fader, int action, float y, int... ids) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length]; MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        // Every finger sits on the fader's vertical centre line.
        for (int i = 0; i < ids.length; i++) { properties[i] = new MotionEvent.PointerProperties(); properties[i].id = ids[i]; coords[i] = new MotionEvent.PointerCoords(); coords[i].x = fader.getWidth() / 2f; coords[i].y = y; }
        // The remaining obtain arguments are zero meta and button state, precision 1, and zero for
        // device, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void tabsAuxChooserAndSamplePanel() {
        screen.tap("AUX 1 · Worship Team ▾");
        screen.choose("AUX 3");
        // The third AUX is expected to show its number where a name would go.
        assertTrue(screen.shows("AUX 3 · AUX 3 ▾"));
        screen.tap("House");
        // House shows 24 faders, one fewer than the AUX bank.
        assertEquals(24, screen.faders().size());
        screen.tap("Main");
        assertEquals("Main Master", screen.faders().get(0).channel().optString("name"));
        screen.waitFor("layout", () -> screen.faders().get(0).getHeight() > 0);
        // Touching a Main fader opens sample controls in place of live ones.
        screen.touch(screen.faders().get(0), screen.faders().get(0).dp(70), 0);
        assertTrue(screen.shows("Main Master · Sample Controls"));
    }

    @Test public void helpAndPrivacyOpens() {
        screen.tap("•••");
        screen.choose("Help & Privacy");
        assertTrue(screen.shows("Your church-account login is verified directly with Supabase."));
    }

    @Test public void backStepsFromFadersToSetupThenLeaves() {
        screen.activity().onBackPressed();
        assertTrue(screen.shows("Preview with Sample Data"));
        // The first Back returns to setup without finishing the activity; only the second one
        // leaves.
        assertFalse(screen.activity().isFinishing());
        screen.activity().onBackPressed();
        assertTrue(screen.activity().isFinishing());
    }

    @Test public void rotationRebuildsTheCurrentScreen() {
        screen.drag(screen.faders().get(0), -60);
        double moved = screen.faders().get(0).channel().optDouble("value");
        RuntimeEnvironment.setQualifiers("+port");
        // The configuration change rebuilds the screen, and the dragged value must survive to
        // within 0.0001.
        screen.controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration())); screen.idle();
        assertEquals(25, screen.faders().size());
        assertEquals(moved, screen.faders().get(0).channel().optDouble("value"), 0.0001);
    }
}
