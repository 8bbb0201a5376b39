/*
 * Opens each admin dialog from the setup screen after signing in, acts on it, and then reads the
 * outcome back from the server by RPC rather than from the screen, so the tests prove what was
 * stored. Screen.asAdmin and Screen.call reach the same database functions that AccessClient
 * names, which lets a test arrange data before opening a dialog.
 */
package org.symedex.mixercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.SupabaseStandIn;

/** The three admin dialogs, opened from the setup screen's Admin button, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    private Screen screen;
    @Before public void start() throws Exception { SupabaseStandIn.start(); screen = Screen.launch(); }
    @After public void end() { screen.close(); }

    /**
     * Signs in, taps the admin button and picks the dialog by its menu text; it does not wait for
     * the dialog's data, so callers must wait themselves.
     */
    private void open(String email, String password, String item) {
        screen.signIn(email, password); screen.tap("Admin Login · Manage Mixer Access"); screen.choose(item);
    }
    /**
     * Waits until the musician list dialog is showing, then returns its item labels as one string
     * so a test can search it with contains.
     */
    private String items() { screen.waitFor("the musician list", () -> screen.shows("Manage Musicians & Permissions") && ShadowDialog.getLatestDialog().isShowing()); return Arrays.toString(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getItems()); }
    /**
     * Reads the account's policy from the server through Screen.call, apart from any copy the app
     * holds.
     */
    private static JSONObject policy(String email, String password) throws Exception { return Screen.call(email, password, "mixer_access_policy", new JSONObject()); }

    @Test public void musicianListShowsTheAccounts() {
        open("admin@church.example", "admin-pass", "Manage Musicians & Permissions");
        String list = items();
        // Each label is the name, two spaces, a dot, two spaces, then Enabled or Off.
        assertTrue(list, list.contains("Maria Keys  ·  Enabled") && list.contains("Sam Bass  ·  Enabled") && list.contains("Olive Guest  ·  Off"));
    }

    @Test public void savedPermissionsReachTheMusiciansNextCheck() throws Exception {
        open("admin@church.example", "admin-pass", "Manage Musicians & Permissions"); items();
        screen.choose("Sam Bass");
        // The expected list [3,4] means AUX 3 was already allowed and the tap on AUX 4 adds it.
        screen.tap("House"); screen.tap("AUX 4");
        screen.tap("Save Changes");
        screen.waitFor("the save", () -> !screen.shows("Musician Permissions"));
        assertEquals("Access saved. Changes apply on the next access check.", screen.toast());
        // The toast says changes wait for the next access check because AccessClient only replaces
        // its policy inside check; reading the policy here skips that wait, and one save is
        // expected to leave revision at 2.
        JSONObject sam = policy("sam@church.example", "sam-pass");
        assertTrue(sam.getBoolean("allow_house"));
        assertEquals("[3,4]", sam.getJSONArray("allowed_aux").toString());
        assertEquals(2, sam.getInt("revision"));
    }

    @Test public void switchEverythingOffThenSaveTurnsTheAccountOff() throws Exception {
        open("admin@church.example", "admin-pass", "Manage Musicians & Permissions"); items();
        screen.choose("Maria Keys");
        // Switch All Off confirms the first button, and nothing is stored until Save Changes.
        screen.tap("Switch Everything Off"); screen.tap("Switch All Off");
        assertTrue(screen.shows("All controls are now OFF. Tap Save Changes to apply."));
        screen.tap("Save Changes");
        screen.waitFor("the save", () -> !screen.shows("Musician Permissions"));
        JSONObject maria = policy("maria@church.example", "maria-pass");
        assertFalse(maria.getBoolean("enabled"));
        // A switched-off account is expected to get no mixer password in its policy.
        assertFalse(maria.has("mixer_password"));
        assertEquals(0, maria.getJSONArray("allowed_aux").length());
    }

    @Test public void aMusicianWhoIsNotAdminIsRefused() {
        open("maria@church.example", "maria-pass", "Manage Musicians & Permissions");
        // The server's refusal text, passed through rpc as the error, is shown inside the Admin
        // Access dialog.
        screen.waitFor("the answer", () -> screen.shows("Only church administrators can manage mixer access."));
        assertTrue(screen.shows("Admin Access"));
    }

    @Test public void sharedConnectionLoadsAndSaves() throws Exception {
        open("admin@church.example", "admin-pass", "Shared Mixer Connection");
        screen.waitFor("the connection", () -> screen.shows("Mixer password is securely stored."));
        // The URL field is found by its current text, which is the stored mixer URL.
        EditText url = (EditText) screen.find("http://127.0.0.1:18170");
        url.setText("http://127.0.0.1:18171");
        screen.tap("Save");
        screen.waitFor("the save", () -> screen.toast().startsWith("Mixer connection saved."));
        screen.tap("Admin Login · Manage Mixer Access"); screen.choose("Shared Mixer Connection");
        screen.waitFor("the reload", () -> screen.shows("http://127.0.0.1:18171"));
        JSONObject maria = policy("maria@church.example", "maria-pass");
        // The saved URL and password reach musicians only through their own policy; the admin read
        // of the connection must not return the password.
        assertEquals("http://127.0.0.1:18171", maria.getString("mixer_url"));
        assertEquals("worship", maria.getString("mixer_password"));
        assertFalse(Screen.asAdmin("admin_get_connection", new JSONObject()).has("mixer_password"));
    }

    @Test public void savedNamesShowTheCatalogOrWhyNot() throws Exception {
        open("admin@church.example", "admin-pass", "Saved Mixer Names & Sync Status");
        screen.waitFor("the names", () -> screen.shows("Saved Mixer Names & Sync Status"));
        assertTrue(screen.texts().stream().anyMatch(text -> text.getText().toString().endsWith("\nNo saved names yet. Use Sync Mixer Names at church.")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The catalog is saved straight to the server, and the dialog must show bus id 1 as AUX 1
        // and channel key i.0. as Input 1.
        JSONObject catalog = new JSONObject("{\"channels\":[{\"key\":\"i.0.\",\"name\":\"Lead Vocal\"}],\"buses\":[{\"id\":1,\"name\":\"Worship Team\"}],\"groups\":[],\"scanned_at\":\"2026-12-13T09:00:00Z\"}");
        Screen.asAdmin("save_mixer_catalog", new JSONObject().put("catalog", catalog));
        screen.tap("Admin Login · Manage Mixer Access"); screen.choose("Saved Mixer Names & Sync Status");
        screen.waitFor("the names", () -> screen.shows("AUX 1  ·  Worship Team"));
        assertTrue(screen.shows("Input 1  ·  Lead Vocal"));
    }
}
