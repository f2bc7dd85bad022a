/*
 * Covers registration and sign-in. A phone number is typed on MainActivity, the SMS code is
 * confirmed on PopRegisterActivity, and a code can be resent after the countdown; Facebook sign-in
 * goes through LoginManager. Each test gets a fresh server. tearDown clears the LoginManager
 * account and the static current AccessToken so that one test's sign-in cannot carry over. Saved
 * JWTs are checked by decoding the subject from their payload.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the account that the Facebook test sets on LoginManager.
        LoginManager.setAccount(null, null);
        AccessToken.setCurrentAccessToken(null);
    }

    /** Types the number on the registration screen and taps Register. */
    private MainActivity register(String number) {
        // Builds a new registration screen each time, so each call starts from an empty form.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_phone)).setText(number);
        main.findViewById(R.id.btn_register).performClick();
        return main;
    }

    /** Waits for the activity to start the next screen and returns its intent. */
    private static Intent next(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes what it returns, so the intent is captured on the first
        // non-null check through the array.
        Host.waitFor("a started screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The account a saved token is for. */
    private static String subject(String jwt) throws Exception {
        // Takes the middle dot-separated part of the token, base64url-decodes it as UTF-8 JSON and
        // returns "sub"; the signature is never checked.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), "UTF-8")).getString("sub");
    }

    @Test
    public void phoneNumberRegistersAndOpensCodeEntry() throws Exception {
        MainActivity main = register("600100200");
        Intent intent = next(main);
        assertEquals(PopRegisterActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(server.codeFor("48600100200"));
        // Only the local part was typed, yet "48" is expected as the saved country code.
        assertEquals("48", Host.pref(main, "countrycode"));
        assertEquals("600100200", Host.pref(main, "phonenumber"));
    }

    @Test
    public void invalidNumberIsRefusedByThePicker() {
        MainActivity main = register("12345");
        // Running the main looper delivers the toast and any posted work; no waitFor is needed
        // because the refusal needs no request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not a valid number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // No user exists on the server, so the bad number never reached it.
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void smsCodeConfirmsAndOpensDashboard() throws Exception {
        Intent intent = next(register("600100200"));
        PopRegisterActivity pop = Robolectric.buildActivity(PopRegisterActivity.class, intent).setup().get();
        assertEquals("48600100200", ((TextView) pop.findViewById(R.id.tx_phone)).getText().toString());

        ((EditText) pop.findViewById(R.id.confirmcode)).setText("x" + server.codeFor("48600100200"));
        pop.findViewById(R.id.btconfirm).performClick();
        Host.waitFor("the wrong-code toast", () -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pop.isFinishing());
        // A wrong code must leave no token saved.
        assertEquals("", Host.pref(pop, "jwt"));

        ((EditText) pop.findViewById(R.id.confirmcode)).setText(server.codeFor("48600100200"));
        pop.findViewById(R.id.btconfirm).performClick();
        assertEquals(DashboardActivity.class.getName(), next(pop).getComponent().getClassName());
        assertTrue(pop.isFinishing());
        // The token's subject is the full number including the country code.
        assertEquals("48600100200", subject(Host.pref(pop, "jwt")));
    }

    @Test
    public void codeCanBeResentAfterTheCountdown() throws Exception {
        Intent intent = next(register("600100200"));
        PopRegisterActivity pop = Robolectric.buildActivity(PopRegisterActivity.class, intent).setup().get();
        Button resend = pop.findViewById(R.id.btresend);
        TextView countdown = pop.findViewById(R.id.tx_countdown);
        assertFalse(resend.isEnabled());
        // Sixty seconds in two steps: after 30 the countdown shows a number in the twenties and
        // resend is still off; after 60 resend is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(countdown.getText().toString().matches("2\\d sekund do przesłania kodu"));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(resend.isEnabled());

        // Clearing the code lets the later assert show that the resend issued a new code.
        server.user("48600100200").code = null;
        resend.performClick();
        Host.waitFor("the resend toast", () -> "Please wait for the code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(resend.isEnabled());
        assertNotNull(server.codeFor("48600100200"));
    }

    @Test
    public void codeFieldFocusScrollsOnceAndStops() throws Exception {
        PopRegisterActivity pop = Robolectric.buildActivity(PopRegisterActivity.class, next(register("600100200"))).setup().get();
        // Lets the countdown finish first so its timer is not what remains scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        pop.findViewById(R.id.confirmcode).clearFocus();
        pop.findViewById(R.id.confirmcode).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A zero next-task time means nothing is left on the main looper, so the focus scroll ran
        // once and did not repeat.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void facebookSignInRegistersAndOpensDashboard() throws Exception {
        // Sets the account that the Facebook login button signs in as.
        LoginManager.setAccount("Ann Nowak", "ann@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.login_button).performClick();
        assertEquals(DashboardActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The Facebook email becomes both the account key on the server and the saved
        // "phonenumber".
        assertTrue(server.user("ann@example.com").confirmed);
        assertEquals("ann@example.com", Host.pref(main, "phonenumber"));
        assertEquals("ann@example.com", subject(Host.pref(main, "jwt")));
    }
}
