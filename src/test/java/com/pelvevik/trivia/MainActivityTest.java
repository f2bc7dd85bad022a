/*
 * Checks MainActivity's launch paths under Robolectric. With no saved sign-in, it stays open and
 * shows the phone registration form. Focusing the phone field leaves no repeating task on the main
 * looper. With a sign-in saved by Host.signIn, it starts DashboardActivity and finishes itself.
 * Only the third test needs GameServer, which issues the token that signIn stores; the server is
 * stopped in a finally block so a failed assertion does not leave it running.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsRegistrationScreenWhenNotLoggedIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_register).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_phone).getVisibility());
    }

    @Test
    public void phoneFieldFocusScrollsOnceAndStops() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View phone = activity.findViewById(R.id.et_phone);
        phone.clearFocus();
        phone.requestFocus();
        // Runs a second of posted work. A next scheduled time of zero then means nothing is left
        // queued, so the scroll triggered by focus did not keep rescheduling itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void forwardsToDashboardWhenLoggedIn() throws Exception {
        GameServer server = Host.startServer();
        try {
            Host.signIn(RuntimeEnvironment.getApplication(), server, "48", "600100200");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // getNextStartedActivity returns null if MainActivity started nothing, which would
            // fail on getComponent rather than in the assertion.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }
}
