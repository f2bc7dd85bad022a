/*
 * Checks that QuizActivity plays the stream whose address GameServer gives out as rtmpUrl, served
 * by RtmpStubServer. Two shadows replace platform parts: PlayerTest.SurfaceCodec, whose rendered
 * counter the test polls, and HostSurfaceView, which hands every SurfaceView a holder with a real
 * Surface. The test records each change in the loading spinner's visibility until it has three
 * states and at least one rendered frame. It then expects gone, visible, gone.
 */
package com.pelvevik.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.media.player.PlayerTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.GameServer;
import stubs.RtmpStubServer;

/** The quiz screen plays the stream that the game server's rtmpServer names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerTest.SurfaceCodec.class, QuizStreamTest.HostSurfaceView.class})
public class QuizStreamTest {

    /** The host's part: a created SurfaceView holds a Surface. */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, created with the shadow, so getHolder returns the same
         * object, with the callbacks registered on it, every time.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // Gives getSurface a non-null Surface, which the base FakeSurfaceHolder does not
            // supply here.
            final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    public void playsTheGameStream() throws Exception {
        GameServer server = Host.startServer();
        RtmpStubServer stream = RtmpStubServer.start();
        ActivityController<QuizActivity> quiz = null;
        try {
            server.rtmpUrl = stream.url();
            Host.signIn(RuntimeEnvironment.getApplication(), server, "48", "600100200");
            // Installed before the activity is built, so the player created during setup uses it.
            PlayerTest.SurfaceCodec.install();
            quiz = Robolectric.buildActivity(QuizActivity.class).setup();
            ViewGroup player = quiz.get().findViewById(R.id.player_afl);
            // The player adds its SurfaceView to player_afl asynchronously, so the test waits for
            // a child before using it.
            Host.waitFor("the player's view", () -> player.getChildCount() > 0);
            SurfaceView view = (SurfaceView) player.getChildAt(0);
            // The holder never creates a surface by itself, so the test calls every registered
            // callback's surfaceCreated to let the player attach.
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks())
                callback.surfaceCreated(view.getHolder());

            View spinner = quiz.get().findViewById(R.id.pb_quiz_player_indicator);
            List<Integer> shown = new ArrayList<>();
            // frames reach the surface; the spinner shows while the player buffers and hides once it plays
            for (long end = System.currentTimeMillis() + 20000; shown.size() < 3 || PlayerTest.SurfaceCodec.rendered.get() == 0; Thread.sleep(20)) {
                if (System.currentTimeMillis() > end)
                    fail("spinner " + shown + " (8 gone, 0 visible), frames " + PlayerTest.SurfaceCodec.rendered);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Only changes are recorded, so the list shows the order of states, not how long
                // each lasted; a run that never shows the spinner fails on the time limit.
                if (shown.isEmpty() || shown.get(shown.size() - 1) != spinner.getVisibility())
                    shown.add(spinner.getVisibility());
            }
            assertEquals(List.of(View.GONE, View.VISIBLE, View.GONE), shown);
        } finally {
            // The activity is paused, stopped and destroyed, releasing the player, before the
            // stream and game servers are stopped.
            if (quiz != null)
                quiz.pause().stop().destroy();
            stream.stop();
            server.stop();
        }
    }
}
