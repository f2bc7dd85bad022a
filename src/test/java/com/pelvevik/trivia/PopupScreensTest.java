/*
 * Drives each popup screen on its own by building its activity directly, after seeding the shared
 * preferences the quiz flow would have written. Every test first starts GameServer and signs in
 * the account 48 + 600100200, so the screens that make requests find a token and a known user.
 * Timed behaviour is checked by advancing the main looper's clock with clock(). Network results
 * are awaited with Host.waitFor, which also gives background threads time to run.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** The screens whose work QuizActivity does inline, each started as the app would. */
@RunWith(RobolectricTestRunner.class)
public class PopupScreensTest {

    /**
     * Country code and phone number joined; this is the key for server.user(...) and the
     * phonenumber sent with answers.
     */
    private static final String ID = "48600100200";
    private GameServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test gets a fresh server that Constants.serverUrl points at,
     * plus a saved sign-in.
     */
    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Host.signIn(context, server, "48", "600100200");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Saves prefs as the Dashboard does when the game's commands arrive. */
    private void prefs(String... keyValues) {
        // Arguments are read as key, value pairs, so their count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. commit writes synchronously, so the
        // activity built next reads the values.
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2)
            editor.putString(keyValues[i], keyValues[i + 1]);
        editor.commit();
    }

    /** The player's own answer, sent as QuizActivity sends it. */
    private void answer(String questionId, String answer) {
        // Posted with the saved JWT so the server records the answer. Later tests count it in
        // correct-answer totals and in the winners list.
        HashMap<String, String> map = new HashMap<>();
        map.put("id", questionId);
        map.put("answer", answer);
        map.put("phonenumber", ID);
        new WebRequest().sendRequest("https://api.example/api/v3/sendPoll", 2, map, Host.pref(context, "jwt"));
    }

    private static void clock(int millis) {
        // Moves the main looper clock forward by millis and runs every task due by then; it does
        // not wait for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // Compares the resource id the background drawable was created from, so this works only
        // for backgrounds set from a drawable resource.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void popUpCountsDownAQuestionAndStoresTheAnswer() {
        // canContinue 1 lets the player answer, and userAnswer starts at 0, so the answer buttons
        // start enabled.
        prefs("question", "Stolica Francji?", "ansA", "Lyon", "ansB", "Paryż", "ansC", "Nicea",
                "userAnswer", "0", "canContinue", "1", "delay", "0");
        PopUp popup = Robolectric.buildActivity(PopUp.class).setup().get();
        assertEquals("Stolica Francji?", text(popup, R.id.tv_question));

        // Clicking the second option stores "2", so answers are numbered from 1 for A. The other
        // options are disabled and B gets the chosen-answer background.
        popup.findViewById(R.id.ansB).performClick();
        assertEquals("2", Host.pref(context, "userAnswer"));
        assertFalse(popup.findViewById(R.id.ansA).isEnabled());
        assertEquals(R.drawable.button_round_useranswer, background(popup.findViewById(R.id.ansB)));

        // At 4.5 s the timer reads 5. By 10 s in all, the result button is visible with the
        // time-up text, and because the player answered, canContinue stays 1.
        clock(4500);
        assertEquals("5", text(popup, R.id.texttimer));
        clock(5500);
        Button result = popup.findViewById(R.id.btnrightwrong);
        assertEquals(View.VISIBLE, result.getVisibility());
        assertTrue(result.getText().toString().endsWith(context.getString(R.string.tx_timesup)));
        assertEquals("1", Host.pref(context, "canContinue"));
        // Two more seconds, 12 s after the popup opened, and it has finished itself.
        clock(2000);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popUpWithoutAnAnswerLeavesThePlayerWatching() {
        // With no click, after the full 10 s canContinue drops to 0 and the result text ends with
        // the watching-only string.
        prefs("question", "Q", "ansA", "A", "ansB", "B", "ansC", "C", "userAnswer", "0", "canContinue", "1");
        PopUp popup = Robolectric.buildActivity(PopUp.class).setup().get();
        clock(10000);
        assertEquals("0", Host.pref(context, "canContinue"));
        assertTrue(text(popup, R.id.btnrightwrong).endsWith(context.getString(R.string.tx_watchingonly)));
    }

    @Test
    public void popUpStatMarksTheCorrectAndTheChosenAnswer() {
        // quizAns 2 marks B as correct, and userAnswer 1 means the player picked A. So A gets the
        // wrong-answer background, B the correct one, and the result button the eliminated one.
        // Each label carries its poll count in parentheses, for example "Lyon (3)".
        prefs("oriquestion", "Stolica Francji?", "oriansa", "Lyon", "oriansb", "Paryż", "oriansc", "Nicea",
                "statA", "3", "statB", "7", "statC", "0", "quizAns", "2", "userAnswer", "1");
        PopUpStatActivity stat = Robolectric.buildActivity(PopUpStatActivity.class).setup().get();
        assertEquals("Stolica Francji?", text(stat, R.id.tv_question));
        assertEquals("Lyon (3)", text(stat, R.id.ansA));
        assertEquals("Paryż (7)", text(stat, R.id.ansB));
        assertEquals(R.drawable.button_round_correctanswer, background(stat.findViewById(R.id.ansB)));
        assertEquals(R.drawable.button_round_wronganswer, background(stat.findViewById(R.id.ansA)));
        assertEquals(R.drawable.button_eliminated, background(stat.findViewById(R.id.btncorrectwrong)));
        // The statistics popup has finished itself within ten seconds.
        clock(10000);
        assertTrue(stat.isFinishing());
    }

    @Test
    public void popUpActivityKeepsTheScreenOnAndTheWinPopupClosesItself() {
        // PopUpActivity is checked only for FLAG_KEEP_SCREEN_ON in its window flags.
        Activity popup = Robolectric.buildActivity(PopUpActivity.class).setup().get();
        assertTrue((popup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Activity win = Robolectric.buildActivity(PopUpWinActivity.class).setup().get();
        // The win popup is still open at 4 s and finishing by 5 s, which places its self-close
        // between those two points.
        clock(4000);
        assertFalse(win.isFinishing());
        clock(1000);
        assertTrue(win.isFinishing());
    }

    @Test
    public void wrongXtraUsesAnExtraLife() throws Exception {
        // One extra life. A started game, a question whose correct option is 1 and its statistics
        // are set up on the server before the offer opens.
        server.user(ID).lives = 1;
        server.startGame();
        server.sendQuestion("Q", "A", "B", "C", 1);
        server.showStat();
        prefs("canContinue", "0", "useExtraChance", "0");
        WrongXtraActivity offer = Robolectric.buildActivity(WrongXtraActivity.class).setup().get();
        clock(1500);
        assertEquals("Użyj dodatkowej szansy w 3 sekund", text(offer, R.id.tv_pleaseupdate));

        // btnnotnow makes the extra-life request here. Afterwards the screen finishes, the
        // server's count drops from 1 to 0, a toast confirms, and both canContinue and
        // useExtraChance become 1.
        offer.findViewById(R.id.btnnotnow).performClick();
        Host.waitFor("useExtraLives", offer::isFinishing);
        assertEquals(0, server.user(ID).lives);
        assertEquals("Extra life used", ShadowToast.getTextOfLatestToast());
        assertEquals("1", Host.pref(context, "canContinue"));
        assertEquals("1", Host.pref(context, "useExtraChance"));
    }

    /** A finger's tap: down and up on the view, as the device delivers it. */
    private static void tap(View view) {
        // Both events share one timestamp. ACTION_UP in a clickable view's touch handling posts
        // the click to the main looper rather than running it at once, so idle() runs it before
        // the next tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongXtraTappedTwiceSendsOneRequest() throws Exception {
        // Two lives, so a second request would also succeed and raise a second toast; seeing
        // exactly one toast proves only one request was made.
        server.user(ID).lives = 2;
        server.startGame();
        server.sendQuestion("Q", "A", "B", "C", 1);
        server.showStat();
        WrongXtraActivity offer = Robolectric.buildActivity(WrongXtraActivity.class).setup().get();
        tap(offer.findViewById(R.id.btnnotnow));
        tap(offer.findViewById(R.id.btnnotnow));
        CountDownLatch sent = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker counts the latch
        // down only after work queued on it earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        Host.waitFor("the taps' requests", () -> sent.getCount() == 0);
        // Runs the results the requests posted back to the main thread, where the toasts are
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Extra life used", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void wrongXtraRefusedKeepsThePlayerOut() throws Exception {
        // No lives were set and no game was started, so the request is refused: the toast says
        // there are none and canContinue stays 0.
        prefs("canContinue", "0", "useExtraChance", "0");
        WrongXtraActivity offer = Robolectric.buildActivity(WrongXtraActivity.class).setup().get();
        offer.findViewById(R.id.btnnotnow).performClick();
        Host.waitFor("useExtraLives", offer::isFinishing);
        assertEquals("No extra lives", ShadowToast.getTextOfLatestToast());
        assertEquals("0", Host.pref(context, "canContinue"));
    }

    @Test
    public void wrongNoExtraShowsTheCountOfCorrectAnswers() throws Exception {
        String session = server.startGame();
        // The first answer "1" matches correct option 1, and the second, "2" against 3, does not,
        // which gives the expected 1 of 2.
        answer(server.sendQuestion("Q1", "A", "B", "C", 1), "1");
        answer(server.sendQuestion("Q2", "A", "B", "C", 3), "2");
        // quizIDSession tells the summary screen which game's answers to count.
        prefs("quizIDSession", session);
        Activity summary = Robolectric.buildActivity(WrongNoExtraActivity.class).setup().get();
        // The text is filled in after a background request, so the test waits for its opening word
        // before comparing the whole sentence.
        Host.waitFor("correctlyAnswered", () -> text(summary, R.id.tv_pleaseupdate).startsWith("Odpowiedzia"));
        assertEquals("Odpowiedziałeś poprawnie na 1 z 2 pytań", text(summary, R.id.tv_pleaseupdate));
    }

    @Test
    public void winnerActivityLoadsTheWinnersList() throws Exception {
        server.user(ID).username = "ala";
        // server.prize is what the row's money column shows, formatted with two decimals as
        // 500.00.
        server.prize = 500;
        String session = server.startGame();
        answer(server.sendQuestion("Q", "A", "B", "C", 2), "2");
        server.showStat();
        server.finishQuiz();
        HashMap<String, String> map = new HashMap<>();
        map.put("idquiz", session);
        map.put("username", ID);
        // Saves the winner through the same request the app uses, so the list has an entry for ID.
        new WebRequest().sendRequest("https://api.example/api/v3/saveWinner", 2, map, Host.pref(context, "jwt"));
        prefs("quizIDSession", session);

        Activity winners = Robolectric.buildActivity(WinnerActivity.class).setup().get();
        RecyclerView list = winners.findViewById(R.id.recyclerView);
        // The adapter is set when the winners response is handled, and the progress dialog must be
        // closed by then.
        Host.waitFor("showTheWinners", () -> list.getAdapter() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Measuring and laying the list out on a 1000 by 1000 area makes it create and bind its
        // first row before getChildAt(0) reads it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getChildAt(0);
        assertEquals("ala", ((TextView) row.findViewById(R.id.username)).getText().toString());
        assertEquals("500.00", ((TextView) row.findViewById(R.id.money)).getText().toString());
        // Once loading ends, the window must not still carry FLAG_NOT_TOUCHABLE.
        assertEquals(0, winners.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void mainActivityScrollLoadsCheckChar() throws Exception {
        server.universities.add("Uniwersytet Warszawski");
        // Constants.loggingEnabled is static, so it is switched on only for this test and reset in
        // finally to keep it from leaking into later tests.
        Constants.loggingEnabled = true;
        try {
            Robolectric.buildActivity(MainActivityScroll.class).setup();
            // The loading dialog closes when the checkChar response has been handled; the log line
            // then shows the university list came from the server.
            Host.waitFor("checkChar", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Constants.loggingEnabled = false;
        }
        assertTrue(ShadowLog.getLogsForTag("Trivia").stream().anyMatch(l -> l.msg.equals("univ: Uniwersytet Warszawski")));
    }
}
