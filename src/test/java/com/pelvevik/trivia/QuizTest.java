/*
 * Runs the live quiz end to end. GameServer sends game commands over socket.io to
 * DashboardActivity, which stores them in shared preferences and relays them to QuizActivity,
 * which opens the question, statistics, extra-life and win popups. start() signs in, opens the
 * Dashboard and waits until it is connected and shows the next game. openQuiz() then starts a game
 * and launches the QuizActivity the Dashboard asked for. Screens and popups are found through
 * WindowManagerGlobal's window list, newest first. AsyncTasks are sent to one counted thread so
 * settle() can wait for them, and idle() moves the main looper clock by hand.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.GameServer;

/** The live quiz: the stand-in's Command events reach QuizActivity through the Dashboard's socket.io relay. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /**
     * Key of the signed-in account: country code 48 plus the phone number.
     */
    static final String ME = "48600100200";
    GameServer server;
    DashboardActivity dash;
    /**
     * A second socket.io client, opened only by the chat test and closed in stop().
     */
    Socket other;
    /** Activities are destroyed after each test: LocalBroadcastManager's receivers outlive the test. */
    final List<ActivityController<?>> started = new ArrayList<>();
    /** AsyncTasks run one after another, as on the device, and settle() can wait for them. */
    final ExecutorService serial = Executors.newSingleThreadExecutor();
    /**
     * Tasks handed to the executor and not yet finished. It is raised before queueing, so settle()
     * never sees zero while a task is only waiting in the queue.
     */
    final AtomicInteger running = new AtomicInteger();

    @Before
    public void start() throws Exception {
        // Every AsyncTask run goes through here. The count rises before the task is queued and
        // falls in finally, even if the task throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            serial.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        server = Host.startServer();
        Host.signIn(RuntimeEnvironment.getApplication(), server, "48", "600100200");
        dash = launch(DashboardActivity.class, null);
        // The Dashboard counts as connected once its connecting button is gone, and as having
        // loaded the next game once the prize text is non-empty; every test relies on both.
        Host.waitFor("socket.io login", () -> dash.findViewById(R.id.btnConnecting).getVisibility() == View.GONE);
        Host.waitFor("next game shown", () -> ((TextView) dash.findViewById(R.id.tv_prize)).length() > 0);
    }

    @After
    public void stop() {
        if (other != null)
            other.close();
        // Destroyed newest first, so a popup goes before the screen under it.
        for (int i = started.size() - 1; i >= 0; i--)
            started.get(i).pause().stop().destroy();
        // shutdownNow interrupts any task still running, and the shadow reset drops the override
        // before the next test.
        serial.shutdownNow();
        ShadowPausedAsyncTask.reset();
        server.stop();
    }

    <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // Tracked so stop() destroys it. A null intent builds the activity with a default one.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** A game starts and the stand-in sends CanContinue: the Dashboard opens the quiz. */
    QuizActivity openQuiz() throws Exception {
        server.startGame();
        server.canContinue();
        // CanContinue makes the Dashboard request QuizActivity. The test builds it from the
        // recorded intent, then waits for the Good luck! toast that ends the late-join check.
        Host.waitFor("QuizActivity started", () -> shadowOf(dash).peekNextStartedActivity() != null);
        QuizActivity quiz = launch(QuizActivity.class, shadowOf(dash).getNextStartedActivity());
        Host.waitFor("late-join check", () -> "Good luck!".equals(ShadowToast.getTextOfLatestToast()));
        return quiz;
    }

    /** Sends a question and waits for its popup. */
    void ask(int correct) throws Exception {
        // Options are numbered from 1, so ask(2) makes the second option correct.
        server.sendQuestion("Stolica Polski?", "Kraków", "Warszawa", "Gdańsk", correct);
        // texttimer exists only in the question popup, so its appearance marks the popup as shown.
        Host.waitFor("question popup", () -> shown(R.id.texttimer) != null);
    }

    /** Closes the question and waits for the statistics popup. */
    void showStat() throws Exception {
        server.showStat();
        Host.waitFor("statistics popup", () -> shown(R.id.btncorrectwrong) != null);
    }

    /** The newest window, popup or screen, holding a view with this id. */
    static View shown(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Walks from the last window added backwards, so the top one wins when two hold the same
        // id; returns null if none does.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null)
                return view;
        }
        return null;
    }

    static String text(int id) { return ((TextView) shown(id)).getText().toString(); }

    /**
     * Depth-first search for any TextView, buttons included, whose whole text equals text.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    static boolean showsText(String text) {
        return WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(w -> showsText(w, text));
    }

    static boolean hasBackground(int id, int drawable) {
        // Backgrounds created from the same resource share a ConstantState, so comparing by
        // identity tells which resource the background came from.
        return shown(id).getBackground().getConstantState()
                == ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), drawable).getConstantState();
    }

    /** Advances the clock. */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lets the background requests finish and their results reach the screen. */
    void settle() throws Exception {
        // The first idle runs main-thread work such as a click, which queues its request on the
        // executor. The wait lets those tasks finish, and the last idle delivers the results they
        // posted back.
        idle(0);
        Host.waitFor("background requests", () -> running.get() == 0);
        idle(0);
    }

    @Test
    public void watchOpensQuizAndLateJoinerOnlyWatches() throws Exception {
        server.startGame();
        // A game already under way, with its first question closed. Pressing Watch therefore joins
        // late: the notice appears, canContinue stays 0 and the next question's buttons are
        // disabled.
        Host.waitFor("Watch button", () -> dash.findViewById(R.id.btnwatch).getVisibility() == View.VISIBLE);
        server.sendQuestion("Q1", "a", "b", "c", 1);
        server.showStat();
        Host.waitFor("first question closed", () -> Host.pref(dash, "quizAns").equals("1"));
        dash.findViewById(R.id.btnwatch).performClick();
        QuizActivity quiz = launch(QuizActivity.class, shadowOf(dash).getNextStartedActivity());

        ViewGroup player = quiz.findViewById(R.id.player_afl);
        Host.waitFor("stream asked for", () -> player.getChildAt(0) instanceof SurfaceView);
        Host.waitFor("late-join notice", () -> showsText("Gra już trwa. Dołączyłeś za późno, więc tylko oglądasz."));
        assertEquals("0", Host.pref(quiz, "canContinue"));
        ask(2);
        assertFalse(shown(R.id.ansA).isEnabled());
    }

    @Test
    public void questionCountsDownAndStatisticsShowThePoll() throws Exception {
        QuizActivity quiz = openQuiz();
        // delay 2 holds the popup back after the question is relayed: at 1.9 s there is none, and
        // at 2.0 s it is up.
        server.delay = 2;
        server.sendQuestion("Stolica Polski?", "Kraków", "Warszawa", "Gdańsk", 2);
        Host.waitFor("SendQuestion relayed", () -> Host.pref(quiz, "delay").equals("2"));
        idle(1900);
        assertNull(shown(R.id.texttimer));
        idle(100);
        assertEquals("Stolica Polski?", text(R.id.tv_question));
        assertEquals("Gdańsk", text(R.id.ansC));
        idle(3000);
        TextView timer = (TextView) shown(R.id.texttimer);
        assertEquals("6", timer.getText().toString());

        // Choosing C stores 3 and disables the other options. settle() lets the poll request
        // finish before the clock runs the countdown out to the time-up text.
        shown(R.id.ansC).performClick();
        assertEquals("3", Host.pref(quiz, "userAnswer"));
        assertFalse(shown(R.id.ansA).isEnabled());
        settle();
        idle(7000);
        assertEquals(" Koniec czasu", timer.getText().toString());

        // The statistics show each option with its vote count: one for C, the player's, and none
        // for B, the correct answer. B gets the correct background and C the wrong one, and the
        // player, having missed, is marked as only watching.
        server.showStat();
        Host.waitFor("ShowStat relayed", () -> Host.pref(quiz, "quizAns").equals("2"));
        idle(2000);
        assertEquals("Gdańsk (1)", text(R.id.ansC));
        assertEquals("Warszawa (0)", text(R.id.ansB));
        assertTrue(hasBackground(R.id.ansB, R.drawable.button_round_correctanswer));
        assertTrue(hasBackground(R.id.ansC, R.drawable.button_round_wronganswer));
        assertTrue(text(R.id.btncorrectwrong).endsWith("Tylko oglądasz"));
    }

    /** Leaving the quiz while a question waits out its delay: no popup opens over the closed screen. */
    @Test
    public void leftQuizOpensNoLateQuestion() throws Exception {
        QuizActivity quiz = openQuiz();
        server.delay = 2;
        server.sendQuestion("Stolica Polski?", "Kraków", "Warszawa", "Gdańsk", 2);
        Host.waitFor("SendQuestion relayed", () -> Host.pref(quiz, "delay").equals("2"));
        // Destroys the QuizActivity, the last one launched, before its two-second delay ends;
        // three seconds later no question popup exists.
        started.remove(started.size() - 1).pause().stop().destroy();
        idle(3000);
        assertNull(shown(R.id.texttimer));
    }

    @Test
    public void missedAnswerWithoutExtraLifeShowsCorrectCount() throws Exception {
        QuizActivity quiz = openQuiz();
        // First question: B is picked for correct option 2, and the popups get ten seconds to
        // close. The second question goes unanswered, so with no extra life the player is out, the
        // summary counts 1 of 2, and canContinue is 0.
        ask(2);
        shown(R.id.ansB).performClick();
        settle();
        showStat();
        assertEquals("Poprawnie!", text(R.id.btncorrectwrong));
        idle(10000);

        ask(1);
        TextView result = (TextView) shown(R.id.btnrightwrong);
        idle(10000);
        assertTrue(result.getText().toString().endsWith("Tylko oglądasz"));
        showStat();
        Host.waitFor("elimination summary", () -> showsText("Odpowiedziałeś poprawnie na 1 z 2 pytań"));
        assertTrue(showsText("Odpadasz z gry"));
        assertEquals("0", Host.pref(quiz, "canContinue"));
    }

    @Test
    public void extraLifeKeepsTheUserInTheGame() throws Exception {
        // One life. After the wrong answer A against correct option 2, the statistics lead to the
        // extra-life offer. Accepting it spends the life and sets canContinue to 1, and the next
        // question's buttons stay enabled.
        server.user(ME).lives = 1;
        QuizActivity quiz = openQuiz();
        ask(2);
        shown(R.id.ansA).performClick();
        settle();
        showStat();
        Host.waitFor("extra-life offer", () -> shown(R.id.btnnotnow) != null);
        idle(1000);
        assertEquals("Użyj dodatkowej szansy w 3 sekund", text(R.id.tv_pleaseupdate));
        shown(R.id.btnnotnow).performClick();
        Host.waitFor("extra life used", () -> "Extra life used".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shown(R.id.btnnotnow));
        assertEquals(0, server.user(ME).lives);
        assertEquals("1", Host.pref(quiz, "canContinue"));
        idle(10000);

        ask(1);
        assertTrue(shown(R.id.ansA).isEnabled());
    }

    @Test
    public void chatGoesBothWays() throws Exception {
        QuizActivity quiz = openQuiz();
        ((TextView) quiz.findViewById(R.id.chatBox)).setText("Cześć");
        quiz.findViewById(R.id.btnSendChat).performClick();
        ViewGroup list = quiz.findViewById(R.id.messagelist);
        Host.waitFor("own message back from the stand-in", () -> showsText(list, ME + ": Cześć"));
        // Pausing, stopping, starting and resuming the activity simulates leaving the app and
        // returning; chat must still arrive afterwards.
        started.get(started.size() - 1).pause().stop().start().resume(); // the app goes to the background and back

        // A second account gets a token and a username from the server, then sends through its own
        // socket. The message carries markup, and the list must show only its text.
        String ola = server.jwtFor("48600100300");
        server.user("48600100300").username = "Ola";
        other = IO.socket(server.socketUrl()).connect();
        other.emit("userChat", new JSONObject(Map.of("command", "userChat", "token", ola, "message", "<b>hej</b>")));
        Host.waitFor("Ola's message", () -> showsText(list, "Ola: hej"));
    }

    @Test
    public void finishSavesTheWinnerAndShowWinnerListsThem() throws Exception {
        openQuiz();
        ask(3);
        shown(R.id.ansC).performClick();
        settle();
        showStat();
        server.finishQuiz();
        // C is correct for ask(3), so the player wins; the win popup closes itself within two
        // seconds.
        Host.waitFor("win popup", () -> showsText("Gratulacje! Wygrałeś!"));
        idle(2000);
        assertFalse(showsText("Gratulacje! Wygrałeś!"));

        server.showWinner();
        // After showWinner, the winners list names this account with the amount 1000.00.
        Host.waitFor("winners list", () -> shown(R.id.recyclerView) != null && showsText(shown(R.id.recyclerView), ME));
        assertTrue(showsText(shown(R.id.recyclerView), "1000.00"));
    }

    @Test
    public void techDifficultiesOnlineUsersAndToDashboard() throws Exception {
        QuizActivity quiz = openQuiz();
        server.technicalDifficulties();
        // TechnicalDifficulties makes QuizActivity request TechDifficultiesActivity, which is
        // built here from that intent; its close button finishes it.
        Host.waitFor("tech difficulties screen", () -> shadowOf(quiz).peekNextStartedActivity() != null);
        TechDifficultiesActivity tech = launch(TechDifficultiesActivity.class, shadowOf(quiz).getNextStartedActivity());
        assertTrue(showsText(tech.getWindow().getDecorView(), "Problemy techniczne. Prosimy o cierpliwość."));
        tech.findViewById(R.id.btnclose).performClick();
        assertTrue(tech.isFinishing());

        // The Dashboard stores the online count from the OnGoing command, and after twenty seconds
        // of clock the quiz screen shows 3.
        server.command("OnGoing", "onlineUsers", "3");
        Host.waitFor("OnGoing relayed", () -> Host.pref(dash, "onlineusers").equals("3"));
        idle(20000);
        assertEquals("3", ((TextView) quiz.findViewById(R.id.onlineuser)).getText().toString());

        // ToDashboard makes the quiz screen finish.
        server.toDashboard();
        Host.waitFor("back to the Dashboard", quiz::isFinishing);
    }

    @Test
    public void networkChangeRestartsStreamAndChecksContinuity() throws Exception {
        server.startGame();
        server.sendQuestion("Q1", "a", "b", "c", 1);
        server.showStat();
        // A plain listening socket on the configured bind address serves as the stream endpoint.
        // Accepting one connection tells the test the player reconnected, with no video served.
        try (ServerSocket stream = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("stubs.bind")))) {
            server.rtmpUrl = "rtmp://" + System.getProperty("stubs.bind") + ":" + stream.getLocalPort() + "/live/quiz";
            // The game already had a closed question, so the player joins late and canContinue is
            // 0.
            server.canContinue();
            Host.waitFor("QuizActivity started", () -> shadowOf(dash).peekNextStartedActivity() != null);
            QuizActivity quiz = launch(QuizActivity.class, shadowOf(dash).getNextStartedActivity());
            Host.waitFor("late joiner", () -> Host.pref(quiz, "lateJoinPoppedBefore").equals("1"));
            settle();
            assertEquals("0", Host.pref(quiz, "canContinue"));
            // the host's part: the player's SurfaceView holds a Surface
            Surface surface = new Surface(new SurfaceTexture(0));
            SurfaceView view = (SurfaceView) ((ViewGroup) quiz.findViewById(R.id.player_afl)).getChildAt(0);
            // Replaces the shadow's holder field so the player finds a real Surface when the
            // stream restarts.
            ReflectionHelpers.setField(shadowOf(view), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Surface getSurface() { return surface; }
            });
            // A new game start is sent before the network changes; after the reconnect, the
            // continuity check ends with canContinue 1.
            server.startGame();

            ConnectivityManager cm = quiz.getSystemService(ConnectivityManager.class);
            // With no active network, the broadcast leads to the no-connection toast.
            shadowOf(cm).setActiveNetworkInfo(null);
            quiz.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(0);
            assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
            // A mobile GPRS connection is reported as a slow network, and the video pauses.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true, NetworkInfo.State.CONNECTED));
            quiz.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(0);
            assertEquals("Slow Network Detected. Video is paused", ShadowToast.getTextOfLatestToast());

            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            quiz.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(0);
            // On Wi-Fi the stream restarts. accept blocks for up to 20 s until the player connects
            // and throws a timeout otherwise.
            stream.setSoTimeout(20000);
            stream.accept();
            idle(2000);
            Host.waitFor("continuity check", () -> Host.pref(quiz, "canContinue").equals("1"));

            // btntodash finishes the quiz screen.
            quiz.findViewById(R.id.btntodash).performClick();
            assertTrue(quiz.isFinishing());
        }
    }

    @Test
    public void pollAfterTheQuestionClosedIsRefused() throws Exception {
        QuizActivity quiz = openQuiz();
        ask(1);
        // The statistics close the question before the click, so the poll arrives late. The server
        // refuses it with Time is up, and canContinue stays 0.
        server.showStat();
        shown(R.id.ansA).performClick();
        Host.waitFor("refusal", () -> "Time is up".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", Host.pref(quiz, "canContinue"));
    }
}
