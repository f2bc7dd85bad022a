/*
 * Runs the signed-in player's other screens under Robolectric against a GameServer started fresh
 * for each test, and drives each screen by clicks. Each test checks both what the views show and
 * what the server recorded. setUp starts the server, signs one account in and gives it the
 * username "ann", and tearDown stops the server, so every test begins from that single signed-in
 * user. Screens load asynchronously, so the tests use Host.waitFor on a visible result, and
 * waitForDialogs waits for the latest dialog to close before settled values are read.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** Invite, Leaderboard, Balance, PayPal and Reminder, for the signed-in account 48 600100200. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Country code and local number joined together; setUp signs in with the same two parts, and
     * server.user(ME) looks the account up by this joined key.
     */
    private static final String ME = "48600100200";
    private GameServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps users, questions and answers from leaking between tests, and
        // tearDown stops it.
        server = Host.startServer();
        app = RuntimeEnvironment.getApplication();
        Host.signIn(app, server, "48", "600100200");
        // The Invite and Leaderboard assertions compare the views against this name.
        server.user(ME).username = "ann";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Casts without a check, so the id must belong to a TextView or a subclass, buttons included,
     * inside the given view.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the latest dialog, so if the screen shows another dialog after the request
     * dialog, this waits on that later one instead.
     */
    private static void waitForDialogs() throws InterruptedException {
        Host.waitFor("the request", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inviteSharesTheUsernameAsCode() throws Exception {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        // The share button is clicked only after the username has arrived, so that the shared text
        // can end with it.
        Host.waitFor("the username", () -> text(invite.getWindow().getDecorView(), R.id.btnusername).equals("ann"));
        invite.findViewById(R.id.btnshare).performClick();
        // Under Robolectric the click starts no real activity; the shadow records the intent and
        // getNextStartedActivity hands it back.
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("ann"));
    }

    /** The player answers these questions right, through the server as that player's app would. */
    private void answer(String id, String... questions) {
        // Each question is sent with answer "1" and marked correct, so every pass adds one correct
        // answer for that player.
        for (String question : questions) {
            HashMap<String, String> poll = new HashMap<>();
            poll.put("id", question);
            poll.put("answer", "1");
            poll.put("phonenumber", id);
            poll.put("correct", "1");
            // Posts directly through WebRequest with the player's own token from jwtFor, so the
            // leaderboard screen later reads these answers back from the server.
            new WebRequest().sendRequest("https://api.quiz.example/api/v3/sendPoll", 2, poll, server.jwtFor(id));
        }
    }

    @Test
    public void leaderboardShowsRanksTrophiesAndFilters() throws Exception {
        // Each extra player gets a token before its username is set, because answer sends that
        // token with every poll.
        server.jwtFor("48600100300");
        server.user("48600100300").username = "bob";
        server.jwtFor("48600100400");
        server.user("48600100400").username = "eve";
        server.startGame();
        String q1 = server.sendQuestion("Q1", "a", "b", "c", 1), q2 = server.sendQuestion("Q2", "a", "b", "c", 1);
        String q3 = server.sendQuestion("Q3", "a", "b", "c", 1);
        // Three, two and one correct answers put the players in the order bob, ann, eve, so the
        // signed-in player ranks second.
        answer("48600100300", q1, q2, q3);
        answer(ME, q1, q2);
        answer("48600100400", q1);

        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        View screen = board.getWindow().getDecorView();
        // The own rank reaching "2" shows the ranking has loaded, and the dialog wait lets the
        // rest of the screen settle before the asserts run.
        Host.waitFor("own rank", () -> text(screen, R.id.n).equals("2"));
        waitForDialogs();
        assertEquals("ann", text(screen, R.id.username));
        assertEquals("2", text(screen, R.id.money));
        ImageView trophy = board.findViewById(R.id.trophy);
        assertEquals(View.VISIBLE, trophy.getVisibility());
        // getCreatedFromResId checks which drawable the trophy was built from: second place shows
        // trophy2.
        assertEquals(R.drawable.trophy2, shadowOf(trophy.getDrawable()).getCreatedFromResId());

        RecyclerView list = board.findViewById(R.id.recyclerView);
        // Without a manual measure and layout the RecyclerView creates no view holders in the
        // test, and findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] names = {"bob", "ann", "eve"};
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], text(row, R.id.username));
            // Row i shows 3 - i correct answers: 3 for bob at row 0, 2 for ann at row 1, 1 for eve
            // at row 2.
            assertEquals(String.valueOf(3 - i), text(row, R.id.money));
            assertEquals(View.VISIBLE, row.findViewById(R.id.trophy).getVisibility());
        }

        // money instead of correct answers: nobody has won yet
        ((Spinner) board.findViewById(R.id.spinner2)).setSelection(1);
        Host.waitFor("the money ranking", () -> text(screen, R.id.n).equals("--"));
        // The spinner choice is saved as its position, so selecting index 1 stores "1" under
        // "spin2".
        assertEquals("1", Host.pref(app, "spin2"));
        assertEquals("0.00", text(screen, R.id.money));
        assertEquals(View.INVISIBLE, trophy.getVisibility());
        // With no money ranking the list empties, so the three earlier rows are removed rather
        // than reordered.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void balanceShowsAndSavesThePaypalAddress() throws Exception {
        // Seeded before the screen is built because the screen requests the address while it sets
        // up.
        server.user(ME).paypal = "ann@pay.example";
        MyBalanceActivity balance = Robolectric.buildActivity(MyBalanceActivity.class).setup().get();
        EditText paypal = balance.findViewById(R.id.et_paypal);
        Host.waitFor("the balance", () -> paypal.getText().toString().equals("ann@pay.example"));
        // Checked after the wait, so the balance is read once the load has filled the form.
        assertEquals("0.00", text(balance.getWindow().getDecorView(), R.id.tv_balance));

        paypal.setText("ann@new.example");
        balance.findViewById(R.id.btnSEnd).performClick();
        Host.waitFor("the saved toast", () -> "The PayPal address has been saved".equals(ShadowToast.getTextOfLatestToast()));
        // Reading the server's copy, not the field, shows that the save reached the server.
        assertEquals("ann@new.example", server.user(ME).paypal);
    }

    @Test
    public void balanceClosedWhileLoadingClosesItsDialog() {
        // An executor that drops every task means the balance AsyncTask never runs, so its
        // progress dialog stays open.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });   // the balance is still on its way
        try {
            ActivityController<MyBalanceActivity> balance = Robolectric.buildActivity(MyBalanceActivity.class).setup();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The activity is destroyed while the dialog is still up; the next assert checks that
            // teardown dismissed it.
            balance.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Placed in finally so later tests get the normal executor back even when an assertion
            // fails.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void changePaypalLoadsAndSavesTheAddress() throws Exception {
        server.user(ME).paypal = "ann@pay.example";
        // Same load-then-save flow as the balance screen, but saved through btn_update.
        ChangePaypalActivity change = Robolectric.buildActivity(ChangePaypalActivity.class).setup().get();
        EditText paypal = change.findViewById(R.id.et_paypal);
        Host.waitFor("the address", () -> paypal.getText().toString().equals("ann@pay.example"));

        paypal.setText("ann@new.example");
        change.findViewById(R.id.btn_update).performClick();
        Host.waitFor("the saved toast", () -> "The PayPal address has been saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ann@new.example", server.user(ME).paypal);
    }

    @Test
    public void reminderSwitchTogglesOnTheServer() throws Exception {
        // The reminder screen sends the device token stored in preferences, and the server's
        // pushToken is later checked against this value.
        app.getSharedPreferences(Constants.prefsName, 0).edit().putString("devicetoken", "token-1").commit();
        ReminderActivity reminder = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        Switch toggle = reminder.findViewById(R.id.switch1);
        // The switch is read only after the first request finishes, and the account starts with
        // the reminder off.
        waitForDialogs();
        assertFalse(toggle.isChecked());

        // Each click flips the switch and sends the new state; the toast text shows which state
        // the server accepted.
        toggle.performClick();
        Host.waitFor("the reminder toast", () -> "The reminder is on".equals(ShadowToast.getTextOfLatestToast()));
        waitForDialogs();
        assertTrue(toggle.isChecked());
        assertTrue(server.user(ME).reminder);
        assertEquals("token-1", server.user(ME).pushToken);

        toggle.performClick();
        Host.waitFor("the reminder toast", () -> "The reminder is off".equals(ShadowToast.getTextOfLatestToast()));
        waitForDialogs();
        assertFalse(toggle.isChecked());
        assertFalse(server.user(ME).reminder);
    }
}
