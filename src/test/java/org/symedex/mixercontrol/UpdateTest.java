/*
 * Tests the app's update flow end to end under Robolectric. Each test writes an update feed and an
 * APK into a temporary folder that SupabaseStandIn serves, and may record today's check time in
 * the "update_check" preferences so that only a manual check runs. It then launches the app
 * through Screen and asserts on the offer dialog, toasts and the installer intent. A reset before
 * each test clears UpdateChecker's static running flag and allows package installs, and each
 * test's screen is closed afterwards.
 */
package org.symedex.mixercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.SupabaseStandIn;

/** The update feed and the verified download, served by the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh folder is created for each test, and its root becomes the storage root that the
     * backend serves.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * These bytes are the downloaded file; their SHA-256 is what a matching feed publishes.
     */
    private Screen screen; private final byte[] apk = "a newer build of the app".getBytes();
    private static final String STORE = "https://updates.example/storage/v1/object/public/mixer-app-updates/";

    @Before public void reset() throws Exception {
        // Robolectric drops the previous test's queued callbacks, which can leave a check marked as running.
        java.lang.reflect.Field checking = UpdateChecker.class.getDeclaredField("checking"); checking.setAccessible(true); checking.setBoolean(null, false);
        // The shadow package manager reports that installs cannot be requested unless this is set,
        // so it is enabled for every test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }
    @After public void end() { if (screen != null) screen.close(); }

    /** Publishes a feed (and the APK) and starts the app; checkedToday skips the automatic check. */
    private void publish(JSONObject feed, boolean checkedToday) throws Exception {
        // The folder name matches the last path segment of STORE, so files written here appear
        // under STORE URLs; apkUrl always names this one APK file, whatever build number the feed
        // gives.
        File store = new File(folder.getRoot(), "mixer-app-updates"); store.mkdirs();
        Files.write(new File(store, "update.json").toPath(), feed.toString().getBytes()); Files.write(new File(store, "midway-mixer-24.apk").toPath(), apk);
        // The server is started only after both files are on disk, with the temporary root as its
        // storage directory.
        SupabaseStandIn.start("stubs/supabase-seed.json", folder.getRoot().getPath());
        // commit writes synchronously, so the time is stored before the activity starts and reads
        // it.
        if (checkedToday) RuntimeEnvironment.getApplication().getSharedPreferences("update_check", Context.MODE_PRIVATE).edit().putLong("last_check", System.currentTimeMillis()).commit();
        screen = Screen.launch();
    }
    private JSONObject feed(int build, String sha) throws Exception {
        return new JSONObject().put("versionCode", build).put("versionName", "1.3").put("apkUrl", STORE + "midway-mixer-24.apk").put("sha256", sha).put("notes", "Faster faders.");
    }
    /**
     * Formats the digest as lower-case hexadecimal with two characters per byte, 64 characters in
     * all.
     */
    private static String sha256(byte[] bytes) throws Exception { StringBuilder hex = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b)); return hex.toString(); }

    @Test public void aNewerBuildIsOfferedDownloadedVerifiedAndOpensTheInstaller() throws Exception {
        publish(feed(24, sha256(apk)), false);
        screen.waitFor("the offer", () -> screen.shows("Mixer Control update available"));
        assertTrue(screen.shows("Version 1.3 (Build 24)"));
        screen.tap("Download & Install");
        assertEquals("Downloading update…", screen.toast());
        Intent[] install = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the condition keeps that
        // intent for the assertions below.
        screen.waitFor("the installer", () -> (install[0] = shadowOf(screen.activity()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // This prefix is the content Uri that the download service hands out for a finished file.
        assertTrue(install[0].getData().toString().startsWith("content://downloads/all_downloads/"));
    }

    @Test public void aDownloadWithAnotherHashIsRefused() throws Exception {
        publish(feed(24, sha256("something else".getBytes())), false);
        screen.waitFor("the offer", () -> screen.shows("Mixer Control update available"));
        screen.tap("Download & Install");
        screen.waitFor("the verification", () -> screen.toast().startsWith("Update download failed security verification."));
        // Null means no activity was started, so the installer never opened.
        assertNull(shadowOf(screen.activity()).getNextStartedActivity());
    }

    @Test public void theCurrentBuildIsTheLatest() throws Exception {
        publish(feed(23, sha256(apk)), true);
        screen.tap("Check for App Updates");
        screen.waitFor("the answer", () -> screen.toast().equals("You're running the latest published version."));
    }

    @Test public void aFeedWithoutSha256IsIncomplete() throws Exception {
        // The key is removed rather than left as an empty string, so the feed has no sha256 field
        // at all.
        JSONObject feed = feed(24, ""); feed.remove("sha256");
        publish(feed, true);
        screen.tap("Check for App Updates");
        screen.waitFor("the answer", () -> screen.toast().equals("Update configuration incomplete."));
    }

    @Test public void theAutomaticCheckRunsAtMostOnceADay() throws Exception {
        publish(feed(24, sha256(apk)), false);
        screen.waitFor("the offer", () -> screen.shows("Mixer Control update available"));
        // Resetting ShadowDialog clears the dialogs recorded by the previous activity, so the
        // emptiness check below sees only the new launch.
        screen.close(); ShadowDialog.reset();
        screen = Screen.launch();
        int[] ticks = {0};
        // The condition is false for ticks 1 to 20, and each false result costs one 100 ms idle;
        // the 21st check passes, giving 2 s of looper time.
        screen.waitFor("two seconds of app time", () -> ++ticks[0] > 20);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // A day later (the check's stored time moved back a day) the start checks again.
        screen.close(); SharedPreferences checks = RuntimeEnvironment.getApplication().getSharedPreferences("update_check", Context.MODE_PRIVATE);
        // Moves the stored time 25 × 3,600,000 = 90,000,000 ms back, more than a day; if the key
        // is absent, the base is 0.
        checks.edit().putLong("last_check", checks.getLong("last_check", 0) - 25 * 3_600_000L).commit(); ShadowDialog.reset();
        screen = Screen.launch();
        screen.waitFor("the next day's offer", () -> screen.shows("Mixer Control update available"));
    }
}
