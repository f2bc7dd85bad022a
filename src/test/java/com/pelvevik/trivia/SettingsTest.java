/*
 * Drives the Settings screen and the screens it opens, against a fresh GameServer with a signed-in
 * account and a second user, bob, who can serve as an upline. The tests cover four things: the
 * upline can be saved only once, the social and rate buttons fire VIEW intents, the info pages
 * open through PageDetailActivity, and logout clears preferences, ends the Facebook session and
 * sends a "closeSocket" broadcast. next waits for and collects the intent each click starts.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private GameServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        app = RuntimeEnvironment.getApplication();
        Host.signIn(app, server, "48", "600100200");
        // bob must exist on the server to be accepted as an upline; "nobody" does not, which gives
        // the unknown-upline case.
        server.jwtFor("48600100300");
        server.user("48600100300").username = "bob";
    }

    @After
    public void tearDown() {
        server.stop();
        // AccessToken keeps the current token in a static field, so without this it would carry
        // over into the next test.
        AccessToken.setCurrentAccessToken(null);
    }

    private static Intent next(Activity activity) throws InterruptedException {
        // A one-element array because a lambda can only capture effectively final locals; the
        // condition stores the intent as it checks.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null result has
        // to be kept rather than fetched again.
        Host.waitFor("a started screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Types the name, clicks the button and waits for exactly the expected toast; any other toast
     * leaves the wait unfinished.
     */
    private void setUpline(SettingsActivity settings, String upline, String toast) throws InterruptedException {
        ((EditText) settings.findViewById(R.id.et_upline)).setText(upline);
        settings.findViewById(R.id.btnSetUpline).performClick();
        Host.waitFor("the upline toast", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void uplineIsSetOnlyOnce() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        setUpline(settings, "nobody", "Unknown upline");
        assertTrue(settings.findViewById(R.id.et_upline).isEnabled());
        // A rejected name leaves the server field empty and the input still editable for another
        // try.
        assertEquals("", server.user("48600100200").upline);

        setUpline(settings, "bob", "The upline has been saved");
        assertFalse(settings.findViewById(R.id.et_upline).isEnabled());
        assertEquals("bob", server.user("48600100200").upline);

        // A second Settings screen shows that the lock comes from the upline saved on the server,
        // not just from the first screen's state.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView field = again.findViewById(R.id.et_upline);
        Host.waitFor("the saved upline", () -> field.getText().toString().equals("bob"));
        assertFalse(field.isEnabled());
        assertFalse(again.findViewById(R.id.btnSetUpline).isEnabled());
    }

    @Test
    public void socialLinksAndRateOpenTheirPages() {
        // the Dashboard saves the links from userDetails
        app.getSharedPreferences(Constants.prefsName, 0).edit().putString("facebooklink", "https://facebook.example/quiz")
                .putString("twitterlink", "https://twitter.example/quiz").putString("instagramlink", "https://instagram.example/quiz").commit();
        // The links are seeded into preferences before the screen is built; the rate button
        // instead opens the store page for this app's package.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] buttons = {R.id.btnFacebook, R.id.btnTwiter, R.id.btnInstagram, R.id.imgbtnRate};
        String[] urls = {"https://facebook.example/quiz", "https://twitter.example/quiz", "https://instagram.example/quiz",
                "https://play.google.com/store/apps/details?id=com.pelvevik.trivia"};
        // The loop pairs buttons[i] with urls[i], so the two arrays must keep the same length and
        // order.
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }
    }

    @Test
    public void infoPagesShowTheirServerPage() throws Exception {
        // Only page 6 is seeded; the loop expects its title on the sixth view, tv_rules, and the
        // final WebView check reads its body.
        server.pages.put(6, new String[] {"Zasady gry", "<p>Odpowiadaj szybko</p>"});
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] views = {R.id.imgbtnAbout, R.id.imgbtnHelp, R.id.imgbtnFaq, R.id.tv_term, R.id.tv_privacy, R.id.tv_rules};
        String[] titles = {"About", "Help", "FAQ", "Terms", "Privacy", "Zasady gry"};
        PageDetailActivity page = null;
        for (int i = 0; i < views.length; i++) {
            settings.findViewById(views[i]).performClick();
            Intent intent = next(settings);
            assertEquals(PageDetailActivity.class.getName(), intent.getComponent().getClassName());
            // The started intent is replayed into a new PageDetailActivity, so whatever tells the
            // page which server page to load must travel in that intent.
            page = Robolectric.buildActivity(PageDetailActivity.class, intent).setup().get();
            TextView title = page.findViewById(R.id.topText);
            String expected = titles[i];
            Host.waitFor("page " + (i + 1), () -> title.getText().toString().equals(expected));
        }
        WebView web = page.findViewById(R.id.webView);
        // The shadow records the last loadDataWithBaseURL call; only the final page's body is
        // checked.
        assertEquals("<p>Odpowiadaj szybko</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void logoutClearsTheSignInAndReturnsToStart() throws Exception {
        // A current token is set so that logout has a Facebook session to end.
        AccessToken.setCurrentAccessToken(new AccessToken("1", "Ann Nowak", "ann@example.com"));
        boolean[] closed = new boolean[1];
        // The receiver only raises a flag when the local "closeSocket" broadcast arrives, and the
        // last assert expects logout to have sent it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed[0] = true;
            }
        }, new IntentFilter("closeSocket"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnlogout).performClick();

        Intent intent = next(settings);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The flag together with the finishing check means logout leaves Settings rather than
        // stacking the start screen on top of it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        // All three sign-in preferences go back to empty strings, and "loggedin" becomes "0".
        for (String name : new String[] {"phonenumber", "countrycode", "jwt"})
            assertEquals("", Host.pref(app, name));
        assertEquals("0", Host.pref(app, "loggedin"));
        // Waited on because the Facebook sign-out may complete after the click returns.
        Host.waitFor("the Facebook sign-out", () -> AccessToken.getCurrentAccessToken() == null);
        assertTrue(closed[0]);
    }
}
