/*
 * Exercises the Firebase services directly. MyFirebaseInstanceIdService, on a token refresh, sends
 * the current instance token to GameServer and saves it in preferences. MyFirebaseMessagingService
 * turns delivered messages into notifications on the NotificationManager. Messages are built as
 * the intent the service receives, so data pairs and notification_body travel as plain extras. One
 * test lowers Build.VERSION.SDK_INT to reach the path taken below Android 8.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Collections;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.GameServer;

/** The token refresh registers the token; data and notification messages post notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private GameServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The host delivers a message: "from" is the sender, "notification_body" the notification, the rest data. */
    private void deliver(String... extras) {
        // A new service instance handles each delivery. Extras come in key, value pairs, so their
        // count must be even.
        Intent intent = new Intent(context, MyFirebaseMessagingService.class).putExtra("from", "sender");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** The notification posted under id, checked to be on a channel that exists, as the device requires. */
    private Notification posted(int id) {
        Notification n = shadowOf(manager).getNotification(id);
        assertNotNull("notification " + id, n);
        // Each check names the id or channel in its failure message, so a missing notification is
        // told apart from one on a channel that was never created.
        assertNotNull("channel " + n.getChannelId(), manager.getNotificationChannel(n.getChannelId()));
        return n;
    }

    @Test
    public void tokenRefreshRegistersTheTokenOnTheServer() throws Exception {
        Host.signIn(context, server, "48", "600100200");
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();

        // The server keys the token on the phone number alone, without the 48 country code.
        Host.waitFor("registertoken", () -> server.pushTokens.containsKey("600100200"));
        assertEquals(token, server.pushTokens.get("600100200"));
        assertEquals(token, Host.pref(context, "devicetoken"));
    }

    @Test
    public void tokenRefreshReplacesTheOldTokenOnTheServer() throws Exception {
        Host.signIn(context, server, "48", "600100200");
        // An old token is saved locally and registered to this user on the server. After the
        // refresh, the devices map must hold only the new token, so the old entry was removed, not
        // merely joined by a new one.
        context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).edit().putString("devicetoken", "old-token").commit();
        server.devices.put("old-token", "600100200");
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();

        Host.waitFor("registertoken", () -> server.devices.containsKey(token));
        assertEquals(Collections.singletonMap(token, "600100200"), server.devices);
    }

    @Test
    public void dataAndNotificationMessagesEachPostTheirNotification() {
        // A data message with title and description posts under id 0, and tapping it opens
        // DashboardActivity. The notification message then posts under id 1, and both remain.
        deliver("title", "Gra", "description", "Gra o 20:00");
        Notification data = posted(0);
        assertEquals("Gra o 20:00", data.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(data.contentIntent).getSavedIntent().getComponent().getClassName());

        deliver("notification_body", "Zaraz start!");
        Notification notification = posted(1);
        assertEquals("Zaraz start!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void belowOreoTheNotificationGoesThroughNotificationHelper() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so its earlier value is restored in finally even if delivery
        // throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            deliver("notification_body", "Zaraz start!");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below Oreo the notification is posted under id 234 and opens MainActivity rather than
        // DashboardActivity.
        Notification n = shadowOf(manager).getNotification(234);
        assertEquals("Zaraz start!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataMessageWithoutDescriptionPostsNothing() {
        // A data message without a description posts nothing.
        deliver("title", "Gra");
        assertEquals(0, shadowOf(manager).size());
    }
}
