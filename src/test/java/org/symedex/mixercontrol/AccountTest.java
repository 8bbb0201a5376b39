/*
 * Signs in, restarts, checks access and signs out through Screen, with SupabaseStandIn started
 * anew before each test and the screen closed after it. The asserted texts are the messages
 * AccessClient writes into message and checkFeedback, so any change to that wording must be
 * matched here.
 */
package org.symedex.mixercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SupabaseStandIn;

/** Start, sign-in, the kept session, access checks and sign-out, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Screen screen;
    @Before public void start() throws Exception { SupabaseStandIn.start(); screen = Screen.launch(); }
    @After public void end() { screen.close(); }

    /**
     * With no saved session the setup screen opens signed out, and the second text is the start of
     * AccessClient's signed-out message.
     */
    @Test public void launcherOpensTheSetupScreen() {
        assertTrue(screen.shows("Midway Mixer Control"));
        assertTrue(screen.shows("Sign in with your church account"));
        assertTrue(screen.shows("Sign In"));
        assertTrue(screen.shows("Preview with Sample Data"));
    }

    /**
     * The empty password is refused inside login before any call is made. The wrong one reaches
     * Auth and comes back as a refusal, so the server's text follows the Sign-in failed prefix in
     * place of the unreachable wording.
     */
    @Test public void emptyFieldOrWrongPasswordIsRefusedWithAMessage() {
        screen.signIn("maria@church.example", "");
        assertTrue(screen.shows("Enter your church-account email and password."));
        screen.signIn("maria@church.example", "wrong");
        assertTrue(screen.shows("Sign-in failed: Invalid login credentials"));
        assertFalse(screen.shows("Open Mixer"));
    }

    @Test public void signInIsKeptAcrossARestart() {
        screen.signIn("maria@church.example", "maria-pass");
        assertTrue(screen.shows("Signed in as Maria Keys."));
        assertTrue(screen.find("Open Mixer").isEnabled());
        // The rebuilt screen finds the tokens kept by SecureSession, but its new AccessClient
        // starts with no policy, so Open Mixer stays disabled until a fresh check succeeds.
        screen.controller.recreate(); screen.idle();
        screen.waitFor("restored access", () -> screen.find("Open Mixer").isEnabled());
        assertTrue(screen.shows("Access verified · mixer control allowed."));
    }

    @Test public void aSessionTheBackendNoLongerKnowsEndsOnTheNextStart() throws Exception {
        screen.signIn("maria@church.example", "maria-pass");
        // After this second start the tokens kept from sign-in are expected to be refused both on
        // the policy call and on the refresh; that is the path on which check clears the session
        // and shows the ENDED text.
        SupabaseStandIn.start();
        screen.controller.recreate(); screen.idle();
        screen.waitFor("the sign-in form", () -> screen.shows("Sign In"));
        assertTrue(screen.shows("Your sign-in has ended. Please sign in again."));
    }

    @Test public void accessChecksPickUpAChangedPolicy() throws Exception {
        screen.signIn("sam@church.example", "sam-pass");
        assertTrue(screen.find("Open Mixer").isEnabled());
        // off keeps the aux list and only switches the account off; the later put mutates this
        // same object, so the second save changes only enabled.
        JSONObject off = new JSONObject("{\"enabled\":false,\"allowed_aux\":[3]}");
        Screen.asAdmin("admin_save_user", new JSONObject().put("user_id", "u-sam").put("access", off));
        screen.tap("Check Access Now");
        screen.waitFor("the check", () -> screen.shows("Check Access Now"));
        assertFalse(screen.find("Open Mixer").isEnabled());
        assertEquals("Mixer control is switched off for this account. Ask your administrator.", screen.toast());
        // Returning to the app checks again.
        Screen.asAdmin("admin_save_user", new JSONObject().put("user_id", "u-sam").put("access", off.put("enabled", true)));
        screen.controller.pause().resume();
        screen.waitFor("the check on return", () -> screen.find("Open Mixer").isEnabled());
    }

    @Test public void aBackendOutageKeepsVerifiedAccess() throws Exception {
        screen.signIn("maria@church.example", "maria-pass");
        // Once the backend is started and then stopped, the check fails without a refusal, so the
        // policy from sign-in stays and the text is the one chosen when a policy is already held.
        SupabaseStandIn.start().stop();
        screen.tap("Check Access Now");
        screen.waitFor("the check", () -> screen.shows("Check Access Now"));
        assertTrue(screen.find("Open Mixer").isEnabled());
        assertTrue(screen.shows("Supabase is unreachable · your verified access stays in place."));
    }

    @Test public void signOutReturnsToTheSignInForm() {
        screen.signIn("maria@church.example", "maria-pass");
        screen.tap("Sign Out");
        assertTrue(screen.shows("Sign In"));
        assertFalse(screen.shows("Open Mixer"));
        // signOut cleared the kept session, so a rebuilt screen still opens at the form.
        screen.controller.recreate(); screen.idle();
        assertTrue(screen.shows("Sign In"));
    }
}
