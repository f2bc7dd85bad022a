/*
 * Drives the dashboard and its popups against an in-process game server stub under Robolectric.
 * Before each test a fixed phone number is signed in through Host. The test sets the server's
 * fields, launches activities through launch, and polls views, preferences, toasts or the server's
 * user records with Host.waitFor. launch records each controller so stop can end every activity
 * before the server stops. Relay, a TCP forwarder that can be closed and reopened on the same
 * port, stands between the app and the socket server in the two connection tests. The default time
 * zone is saved per instance and restored after each test because one test changes it.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The same number as the two parts passed to signIn, joined together, and the key the server's
     * user records are looked up by.
     */
    static final String ID = "48600100200";
    GameServer server;
    Context context = RuntimeEnvironment.getApplication();
    final List<ActivityController<?>> launched = new ArrayList<>();
    /**
     * Captured when each test's instance is built, so it holds the default from before a test
     * changes it.
     */
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws Exception {
        server = Host.startServer();
        Host.signIn(context, server, "48", "600100200");
    }

    @After
    public void stop() {
        // Every launched activity is taken through its full lifecycle before the server stops.
        for (ActivityController<?> c : launched)
            c.pause().stop().destroy();
        server.stop();
        // Restores the zone set by nextGameAndPrizeFollowTheLiveCommands so later tests format
        // times as before.
        TimeZone.setDefault(zone);
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, resume and visible, so the activity is on screen when
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        launched.add(c);
        return c.get();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static int shown(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    /** No game running: the next game (UTC, shown in local time) and prize; then the socket's OnGoing and NextSession. */
    @Test
    public void nextGameAndPrizeFollowTheLiveCommands() throws Exception {
        // Warsaw is UTC+1 on both dates used, so 18:00 UTC is shown as "02/01 19:00" (day/month)
        // and 10:00 UTC as "04/03 11:00".
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        server.nextDate = "2030-01-02 18:00:00";
        server.prize = 2500;
        DashboardActivity a = launch(DashboardActivity.class, null);
        Host.waitFor("prize", () -> text(a, R.id.tv_prize).equals("2500"));
        assertEquals("02/01 19:00", text(a, R.id.tv_nextsession));
        // With no game running the watch button is GONE, while after NextSession below it is only
        // INVISIBLE.
        assertEquals(View.GONE, shown(a, R.id.btnwatch));
        // The connecting button disappears once the socket is up, and live commands are sent only
        // after this.
        Host.waitFor("socket", () -> shown(a, R.id.btnConnecting) == View.GONE);

        server.startGame();
        Host.waitFor("watch", () -> shown(a, R.id.btnwatch) == View.VISIBLE);
        // While a game runs the prize is hidden.
        assertEquals(View.INVISIBLE, shown(a, R.id.tv_prize));
        server.nextSession("2030-03-04 10:00:00", 777);
        Host.waitFor("new prize", () -> text(a, R.id.tv_prize).equals("777"));
        assertEquals("04/03 11:00", text(a, R.id.tv_nextsession));
        assertEquals(View.INVISIBLE, shown(a, R.id.btnwatch));
        // The dashboard also stores the online-user count from the live commands in preferences.
        assertEquals("1", Host.pref(context, "onlineusers"));
    }

    @Test
    public void noScheduledGameShowsTheServersReason() throws Exception {
        server.nextDate = null;
        launch(DashboardActivity.class, null);
        Host.waitFor("toast", () -> "No game is scheduled".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A game runs at the start; Watch opens the quiz. */
    @Test
    public void watchOpensTheRunningGame() throws Exception {
        // startGame returns the session id, which the dashboard must store as quizID.
        String session = server.startGame();
        DashboardActivity a = launch(DashboardActivity.class, null);
        Host.waitFor("watch", () -> shown(a, R.id.btnwatch) == View.VISIBLE);
        assertEquals(session, Host.pref(context, "quizID"));
        a.findViewById(R.id.btnwatch).performClick();
        // The click only starts the quiz activity; the test checks the intent that was started.
        assertEquals(QuizActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Username, served avatar, correct answers and extra lives from userDetails. */
    @Test
    public void profileShowsTheUsersDetails() throws Exception {
        server.user(ID).username = "anna";
        server.user(ID).lives = 2;
        server.startGame();
        // The question and the poll answer are sent before launch, so userDetails already counts
        // one correct answer when the dashboard loads.
        String question = server.sendQuestion("2+2?", "4", "5", "6", 1);
        HashMap<String, String> poll = new HashMap<>();
        poll.put("id", question);
        poll.put("answer", "1");
        poll.put("phonenumber", ID);
        // Sent directly with the signed-in user's stored token, just as the app's poll would be.
        new WebRequest().sendRequest("https://quizhost.example/api/v3/sendPoll", 2, poll, Host.pref(context, "jwt"));

        DashboardActivity a = launch(DashboardActivity.class, null);
        // The upload button shows the username, so its text marks that userDetails has loaded.
        Host.waitFor("username", () -> text(a, R.id.btnupload).equals("anna"));
        assertEquals("1", text(a, R.id.textView6));
        assertEquals("poprawna odpowiedź", text(a, R.id.textView5));
        assertEquals("2", text(a, R.id.tv_xtrac));
        assertEquals("dodatkowe szanse", text(a, R.id.tv_extrachance));
        // the server's blank avatar (96 px), not the layout's placeholder (48 px)
        assertEquals(96, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
    }

    /** The start swaps the stored token for a fresh one. */
    @Test
    public void jwtIsRefreshed() throws Exception {
        String old = Host.pref(context, "jwt");
        // Without the pause, the refreshed token could fall in the same second as the old one, be
        // identical, and make the wait time out.
        Thread.sleep(1100); // tokens carry their issue second
        launch(DashboardActivity.class, null);
        Host.waitFor("new token", () -> !Host.pref(context, "jwt").equals(old));
    }

    @Test
    public void rejectedTokenIsKeptAndReported() throws Exception {
        // commit writes synchronously, so the bad token is stored before the activity reads it.
        context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).edit().putString("jwt", "expired").commit();
        launch(DashboardActivity.class, null);
        Host.waitFor("toast", () -> "Invalid token".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected token is neither cleared nor replaced.
        assertEquals("expired", Host.pref(context, "jwt"));
    }

    /** The public address (ipify) goes to myIP; a saved push token goes to registertoken. */
    @Test
    public void reportsPublicIpAndPushToken() throws Exception {
        context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).edit().putString("devicetoken", "tok-1").commit();
        launch(DashboardActivity.class, null);
        // The stub's record starts with an empty ip, so a non-empty value marks the myIP call.
        Host.waitFor("ip", () -> !server.user(ID).ip.isEmpty());
        assertEquals(Host.pref(context, "ip"), server.user(ID).ip);
        // No location is sent, so latitude is stored as "0".
        assertEquals("0", server.user(ID).latitude);
        Host.waitFor("token", () -> "tok-1".equals(server.pushTokens.get(ID)));
    }

    /** A gallery pick is scaled, uploaded as PNG and served back as the user's picture. */
    @Test
    public void newAvatarIsUploadedAndServedBack() throws Exception {
        DashboardActivity a = launch(DashboardActivity.class, null);
        a.findViewById(R.id.imageView).performClick();
        // The click opens a chooser whose EXTRA_INTENT carries the actual pick intent.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // the user's picture: 300x200, red on the left, blue on the right
        Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        // Holds 150 × 200 = 30,000 blue pixels. With stride 150 starting at x = 150, they paint
        // columns 150–299, the right half.
        int[] blue = new int[150 * 200];
        Arrays.fill(blue, Color.BLUE);
        picked.setPixels(blue, 0, 150, 150, 0, 150, 200);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG is registered under the Uri, so the app's content resolver can read the picked
        // image.
        shadowOf(a.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the chooser's result as though the user had picked the image.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        Host.waitFor("toast", () -> "The image has been saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("https://quizhost.example/images/" + ID + ".png", server.user(ID).pic);
        Bitmap stored = DashboardActivity.downloadBitmap(server.user(ID).pic);
        // 1500x1000 is the 300x200 pick scaled five times with its aspect kept. x = 10 lies in the
        // red half and x = 1490 in the blue half, so orientation survives.
        assertEquals(Arrays.asList(1500, 1000, Color.RED, Color.BLUE), Arrays.asList(stored.getWidth(), stored.getHeight(),
                stored.getPixel(10, 500), stored.getPixel(1490, 500)));
    }

    /** The popup loads the name, saves a new one, and the Dashboard reloads it. */
    @Test
    public void newUsernameIsSavedAndReloaded() throws Exception {
        server.user(ID).username = "anna";
        DashboardActivity a = launch(DashboardActivity.class, null);
        Host.waitFor("username", () -> text(a, R.id.btnupload).equals("anna"));
        a.findViewById(R.id.btnupload).performClick();
        // The popup is launched with the intent the dashboard started, so it gets whatever extras
        // the dashboard passed.
        PopUpUsernameActivity p = launch(PopUpUsernameActivity.class, shadowOf(a).getNextStartedActivity());
        Host.waitFor("loaded", () -> text(p, R.id.et_username).equals("anna"));
        ((EditText) p.findViewById(R.id.et_username)).setText("bogdan");
        p.findViewById(R.id.btnupdate).performClick();
        // The dashboard shows the new name without being relaunched.
        Host.waitFor("reloaded", () -> text(a, R.id.btnupload).equals("bogdan"));
        assertTrue(p.isFinishing());
        assertEquals("bogdan", server.user(ID).username);
        assertEquals("bogdan", Host.pref(context, "username"));
    }

    @Test
    public void takenUsernameIsRefused() throws Exception {
        // Gives a second user a record and a token so that user's name counts as taken.
        server.jwtFor("48600999888");
        server.user("48600999888").username = "zofia";
        server.user(ID).username = "anna";
        PopUpUsernameActivity p = launch(PopUpUsernameActivity.class, null);
        Host.waitFor("loaded", () -> text(p, R.id.et_username).equals("anna"));
        ((EditText) p.findViewById(R.id.et_username)).setText("Zofia");
        p.findViewById(R.id.btnupdate).performClick();
        Host.waitFor("toast", () -> "This username is taken".equals(ShadowToast.getTextOfLatestToast()));
        // The popup stays open for another try, and the server keeps the old name.
        assertFalse(p.isFinishing());
        assertEquals("anna", server.user(ID).username);
    }

    /** Icons and buttons: Settings, Balance, Leaderboard, Invite, Reminder. */
    @Test
    public void iconsOpenTheirScreens() throws Exception {
        DashboardActivity a = launch(DashboardActivity.class, null);
        int[] views = {R.id.imgsetting, R.id.imgbalance, R.id.imgleaderboard, R.id.btn_invite, R.id.btnReminder};
        Class<?>[] screens = {SettingsActivity.class, MyBalanceActivity.class, LeaderboardActivity.class, InviteActivity.class, ReminderActivity.class};
        for (int i = 0; i < views.length; i++) {
            a.findViewById(views[i]).performClick();
            // Checked right after each click, because getNextStartedActivity takes the intent off
            // the queue.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The link to the socket.io server goes down and comes back: "Połącz ponownie" brings the live commands back. */
    @Test
    public void reconnectsWhenTheLinkComesBack() throws Exception {
        Relay link = new Relay(Integer.parseInt(server.socketUrl().replaceAll(".*:", "")));
        // Port 0 lets the system pick a free port; the app is then pointed at the relay instead of
        // the server.
        Constants.serverUrl = "http://127.0.0.1:" + link.up(0);
        DashboardActivity a = launch(DashboardActivity.class, null);
        Host.waitFor("connected", () -> shown(a, R.id.btnConnecting) == View.GONE);
        // Closes the listener and every piped socket, so the app sees its connection drop.
        link.down();
        Host.waitFor("offline", () -> shown(a, R.id.btnConnecting) == View.VISIBLE);
        Thread.sleep(1500); // the app's own attempt to reopen fails meanwhile
        // The relay reopens on the port saved from the first up, because the app still dials that
        // address.
        link.up(link.port);
        a.findViewById(R.id.btnConnecting).performClick();
        Host.waitFor("commands again", () -> {
            // The command is repeated on every poll, because one sent before the socket has
            // rejoined would reach no one.
            server.nextSession(null, 5);
            return text(a, R.id.tv_nextsession).equals("...");
        });
        assertEquals(View.GONE, shown(a, R.id.btnConnecting));
        link.down();
    }

    /** A Dashboard resumed now and then, then closed, leaves its socket closed. */
    @Test
    public void closedDashboardStaysDisconnected() throws Exception {
        Relay link = new Relay(Integer.parseInt(server.socketUrl().replaceAll(".*:", "")));
        Constants.serverUrl = "http://127.0.0.1:" + link.up(0);
        // Built here rather than through launch, because this test destroys the activity itself
        // and stop would otherwise repeat the teardown.
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
        Host.waitFor("connected", () -> shown(c.get(), R.id.btnConnecting) == View.GONE);
        c.pause().resume().pause().resume().pause().stop().destroy();
        // The relay's open sockets counted after destroy; the same count two seconds later means
        // no new connection was opened.
        int links = link.open.size();
        Thread.sleep(2000);
        assertEquals(links, link.open.size());
        // Closes the relay so its threads end.
        link.down();
    }

    /** The update notice: another version on the server opens the popup with its text; it closes itself after 15 s. */
    @Test
    public void otherServerVersionShowsTheUpdateNotice() throws Exception {
        server.appversion = "1.1";
        server.textupdate = "Zaktualizuj aplikację";
        DashboardActivity a = launch(DashboardActivity.class, null);
        Intent[] started = new Intent[1];
        // A one-element array, because the lambda has to hand out the intent it took from the
        // queue.
        Host.waitFor("popup", () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(PopupUpdateAppActivity.class.getName(), started[0].getComponent().getClassName());
        PopupUpdateAppActivity p = launch(PopupUpdateAppActivity.class, started[0]);
        assertEquals("Zaktualizuj aplikację", text(p, R.id.tv_pleaseupdate));
        // Sixteen seconds of looper time passes the popup's 15-second close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(p.isFinishing());
    }

    /** The network between the app and a port of this machine: a TCP relay that can be taken down and brought back. */
    static class Relay {
        /**
         * The port every accepted connection is forwarded to.
         */
        final int target;
        /**
         * The listener and every accepted and outgoing socket. Copy-on-write because the accept
         * thread adds entries while down may be iterating.
         */
        final List<Closeable> open = new CopyOnWriteArrayList<>();
        /**
         * The port of the last bind, kept so up can reopen the same port.
         */
        int port;

        Relay(int target) { this.target = target; }

        int up(int at) throws IOException {
            ServerSocket listener = new ServerSocket();
            // Set before bind so the same port can be bound again right after down, even while old
            // connections linger in TIME_WAIT.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress("127.0.0.1", at));
            open.add(listener);
            // The accept loop runs until the listener is closed; accept then throws and the thread
            // ends.
            new Thread(() -> {
                try {
                    while (true) {
                        // Each accepted client gets its own outgoing connection to the target.
                        Socket in = listener.accept(), out = new Socket("127.0.0.1", target);
                        open.add(in);
                        open.add(out);
                        // Two pipes, one per direction, make the relay two-way.
                        pipe(in, out);
                        pipe(out, in);
                    }
                } catch (IOException closed) {
                }
            }).start();
            return port = listener.getLocalPort();
        }

        static void pipe(Socket from, Socket to) {
            new Thread(() -> {
                try {
                    // Copies until the source reaches end of stream, then closes the other socket
                    // so its peer sees the end. If either socket is closed by down, an IOException
                    // ends the thread.
                    from.getInputStream().transferTo(to.getOutputStream());
                    to.close();
                } catch (IOException closed) {
                }
            }).start();
        }

        void down() throws IOException {
            for (Closeable c : open)
                c.close();
            // Cleared so the next up starts a fresh list and a later down does not close the old
            // sockets again.
            open.clear();
        }
    }
}
