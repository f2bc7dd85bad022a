/*
 * Runs the player end to end against in-process RTMP and Icecast stub servers under Robolectric,
 * with the test acting as the host. Shadow decoders copy input to output unchanged and count the
 * frames rendered to the surface, callbacks arrive on a main-looper handler, and the clock is
 * driven by polling. Each test starts a server, calls play, and pumps the main looper through
 * waitFor until a condition holds on the recorded connection states, player events, callback data
 * or audio bytes. The test then compares those lists with exact expected sequences, so both which
 * callbacks arrived and their order are checked. setUp installs the codecs before every test, and
 * tearDown releases the player.
 */
package com.media.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubs.IcecastStubServer;
import stubs.RtmpStubServer;

/** The player against the stand-in stream servers; the test does the host's part (codecs, surface, clock). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.SurfaceCodec.class)
public class PlayerTest {

    /** The device's decoders: pass-through codecs that count the frames released to the surface. */
    @Implements(MediaCodec.class)
    public static class SurfaceCodec extends ShadowMediaCodec {
        /**
         * Static and shared by every codec instance, so install resets it to keep a previous
         * test's frames from satisfying a waitFor. It is atomic so a read inside a waitFor
         * condition sees increments made by whichever thread releases buffers.
         */
        public static final AtomicInteger rendered = new AtomicInteger();

        /**
         * Only releases with render set count as frames on the surface. Dropped buffers still go
         * to the shadow so the buffer is handed back.
         */
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            if (render)
                rendered.incrementAndGet();
            super.releaseOutputBuffer(index, render);
        }

        /**
         * For each of the three MIME types this registers both a codec-list entry, which makes the
         * type discoverable, and a shadow decoder, which makes it usable.
         */
        public static void install() {
            rendered.set(0);
            // AVC video, AAC audio and MP3 audio are the formats the RTMP and Icecast stubs send.
            for (String mime : new String[] {"video/avc", "audio/mp4a-latm", "audio/mpeg"}) {
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, mime);
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
                // Only the video codec advertises surface output, so it can be listed as able to
                // render to the Surface set in the tests.
                if (mime.startsWith("video"))
                    caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
                // The codec's name is its MIME string.
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setCapabilities(caps.build()).build());
                // The input and output buffers are 1 << 20 = 1,048,576 bytes each. The lambda
                // copies input to output as is, which is why the audio written to the track can be
                // compared byte for byte with the MP3 file.
                ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
            }
        }
    }

    /** A device's audio track that takes at most 40 bytes a write, less than a frame of the stand-in's MP3. */
    @Implements(AudioTrack.class)
    public static class ShortWriteTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            // Each write is capped at 40 bytes, so a 100-byte write reports 40 and the player must
            // come back with the remaining 60.
            return super.native_write_byte(data, offset, Math.min(size, 40), format, blocking);
        }
    }

    /**
     * Hex codec-configuration record that the two setup tests parse as valid AVC configuration.
     */
    static final String AVC_CONFIG = "014d401effe10018674d401eeca05a126c0440000003004000000c87c50a658001000568fba3cb20";

    /**
     * Copy-on-write lists allow callbacks to append while a waitFor condition or an assertion
     * iterates them.
     */
    final List<String> states = new CopyOnWriteArrayList<>(), events = new CopyOnWriteArrayList<>();
    /**
     * Collects every onData payload; the Icecast tests look for the stream title here.
     */
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    final PlayerApi player = new PlayerApi();

    /**
     * Only names are recorded; the event reason and text are dropped.
     */
    final PlayerApi.PlayerCallback callback = new PlayerApi.PlayerCallback() {
        public void onPlayerEvent(PlayerApi.PlayerEvent event, PlayerApi.ErrorCode reason, String text) {
            events.add(event.name());
        }

        public void onData(int requestId, byte[] bytes) {
            data.write(bytes, 0, bytes.length);
        }

        public void onJsonMessage(int requestId, JSONObject message) {
        }

        public void onConnectionStateChanged(int requestId, PlayerApi.ConnectionState state, PlayerApi.ErrorCode reason, JSONObject properties) {
            // A DISCONNECTED state is recorded together with its reason, for example "DISCONNECTED
            // CONN_FAIL", which is the form reportsErrors matches.
            states.add(state == PlayerApi.ConnectionState.DISCONNECTED ? state + " " + reason : state.name());
        }

        // Every handler is on the main looper, so callbacks run only when the test idles that
        // looper through waitFor or idle.
        public Handler getHandler() {
            return new Handler(Looper.getMainLooper());
        }
    };

    @Before
    public void setUp() {
        SurfaceCodec.install();
        player.setCallback(callback);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failing ones, so one player's work does not carry into
        // the next test.
        player.release();
    }

    /** Runs the main looper and advances the clock until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20000 ms deadline is wall time. Each round checks the condition, fails once the
        // deadline has passed, idles the main looper for 20 ms of Robolectric time, then sleeps 20
        // ms of real time so server and player threads make progress.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Returns the request id from start; reportsErrors passes it to stop.
     */
    int play(String url) {
        RenderOptions options = new RenderOptions();
        options.name = url;
        return player.start(options);
    }

    @Test
    public void playsRtmpVideo() throws Exception {
        RtmpStubServer server = RtmpStubServer.start();
        try {
            // The surface is set before play so the video decoder has a target to render into.
            player.setSurface(new Surface(new SurfaceTexture(0)));
            play(server.url());
            waitFor("PLAYING", () -> events.contains("PLAYING"));
            // An exact list, so no extra state such as a DISCONNECTED may appear while the stream
            // plays.
            assertEquals(Arrays.asList("CONNECTED", "SETUP", "PLAY"), states);
            assertEquals(Arrays.asList("BUFFERING", "UPDATING_VIDEO", "PLAYING"), events);
            // The 160x120 size comes from the stub's stream.
            assertEquals(new PlayerApi.VideoSize(160, 120), player.getVideoSize());
            // A separate wait is needed because PLAYING can be reported before the first frame is
            // released with render.
            waitFor("a frame on the surface", () -> SurfaceCodec.rendered.get() > 0);
        } finally {
            // The server is stopped in finally so a failed assertion does not leave its port
            // bound.
            server.stop();
        }
    }

    @Test
    public void playsIcecastMp3() throws Exception {
        IcecastStubServer server = IcecastStubServer.start();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // The listener receives the bytes written to any shadow AudioTrack.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> audio.write(bytes, 0, bytes.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            play(server.url());
            // Both conditions are needed: the title arrives as callback data, and more than 2000
            // bytes shows audio has been flowing.
            waitFor("the title and audio", () -> data.toString().contains(IcecastStubServer.TITLE) && audio.size() > 2000);
            // the pass-through decoder hands the MP3 frames on as they came, without the ICY metadata
            byte[] mp3 = Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "media", "tone.mp3"));
            byte[] written = audio.toByteArray();
            // Only as many bytes as were written are compared against the start of the file, so a
            // partial playback still matches.
            assertArrayEquals(Arrays.copyOf(mp3, written.length), written);
            // For Icecast, only CONNECTED is reported, and by this point the only event is
            // BUFFERING.
            assertEquals(Arrays.asList("CONNECTED"), states);
            assertEquals(Arrays.asList("BUFFERING"), events);
        } finally {
            // The listener registry is static, so it is cleared here to keep it from collecting
            // audio in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
            server.stop();
        }
    }

    @Test
    @Config(shadows = ShortWriteTrack.class)
    public void playsThroughShortWrites() throws Exception {
        // the track starts once it takes no more, and the rest of each write follows while it plays
        IcecastStubServer server = IcecastStubServer.start();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> audio.write(bytes, 0, bytes.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            play(server.url());
            // Requiring PLAYING together with more than 3000 bytes shows that playback starts and
            // continues even though every write is cut to 40 bytes.
            waitFor("playing audio", () -> events.contains("PLAYING") && audio.size() > 3000);
            byte[] mp3 = Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "media", "tone.mp3"));
            byte[] written = audio.toByteArray();
            // A matching prefix shows that the untaken rest of each short write is sent later,
            // neither lost nor reordered.
            assertArrayEquals(Arrays.copyOf(mp3, written.length), written);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
            server.stop();
        }
    }

    @Test
    public void reportsVideoSetupFailures() {
        // on a device that lists no decoder: codec data that is no AVC configuration, then a valid one
        ShadowMediaCodecList.reset();
        // The two configurations are a one-byte value and the valid AVC record. Each gets a fresh
        // renderer, so two FAILED events are expected.
        for (String config : new String[] {"01", AVC_CONFIG}) {
            AnimatorPlayer renderer = new AnimatorPlayer(new Handler(Looper.getMainLooper()));
            renderer.setListener(callback);
            MediaStream stream = MediaStream.createVideo();
            stream.setCodecData(ParsingTest.hex(config));
            // One empty frame is added so playVideo has data to start on.
            stream.onAvcFrame(0, 0, new byte[0], true);
            renderer.playVideo(stream);
            // Runs the messages the renderer posted, which is where FAILED is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("FAILED", "FAILED"), events);
    }

    @Test
    public void reportsFailedSwitch() throws Exception {
        // a decoder without adaptive playback at a pending source's switch point: FAILED, both sources released
        AnimatorPlayer listener = new AnimatorPlayer(new Handler(Looper.getMainLooper()));
        listener.setListener(callback);
        VideoRenderer renderer = new VideoRenderer();
        renderer.setStateListener(listener);
        MediaStream current = MediaStream.createVideo(), pending = MediaStream.createVideo();
        for (MediaStream stream : new MediaStream[] {current, pending}) {
            // Both streams get the same timescale and one frame, so the pending source is ready to
            // switch in.
            stream.setTimescale(1000);
            stream.onAvcFrame(0, 0, new byte[0], true);
        }
        renderer.setSource(current);
        renderer.setPendingSource(pending);
        // A valid configuration is set, so the failure comes from the switch rather than from
        // parsing.
        renderer.setCodecConfig(SequenceHeader.parse("video/avc", ParsingTest.hex(AVC_CONFIG)));
        renderer.setFrameQueue(new ConcurrentLinkedQueue<>());
        // Run directly on the test thread, right after initCodec, rather than on a thread of its
        // own.
        renderer.initCodec();
        renderer.run();
        // The FAILED event is posted to the main looper and only reaches the callback here.
        shadowOf(Looper.getMainLooper()).idle();
        // A null first chunk in both streams is what shows that both sources were released.
        assertEquals(Arrays.asList("FAILED", null, null), Arrays.asList(events.get(0), current.getChunk(0), pending.getChunk(0)));
    }

    @Test
    public void reportsErrors() throws Exception {
        int refused;
        // The socket is bound to a free port and closed at once, so nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        RtmpStubServer rtmp = RtmpStubServer.start();
        IcecastStubServer icecast = IcecastStubServer.start();
        try {
            player.setSurface(new Surface(new SurfaceTexture(0)));
            // The "-none" suffix asks each stub for a stream it does not serve.
            String[] urls = {"rtmp://127.0.0.1:" + refused + "/app/stream", rtmp.url() + "-none", icecast.url() + "-none"};
            String[] ends = {"DISCONNECTED CONN_FAIL", "DISCONNECTED UNKNOWN_FAIL", "DISCONNECTED HANDSHAKE_FAIL"};
            for (int i = 0; i < urls.length; i++) {
                int id = play(urls[i]);
                String end = ends[i];
                // A per-round final copy, because the lambda cannot capture the loop's array
                // access.
                waitFor(end, () -> states.contains(end));
                // Each request is stopped before the next starts, so the states of the three
                // requests come in sequence.
                player.stop(id);
            }
            // The RTMP stub gets through CONNECTED and SETUP before it fails, while Icecast fails
            // right after CONNECTED.
            assertEquals(Arrays.asList("DISCONNECTED CONN_FAIL", "CONNECTED", "SETUP", "DISCONNECTED UNKNOWN_FAIL",
                    "CONNECTED", "DISCONNECTED HANDSHAKE_FAIL"), states);
        } finally {
            rtmp.stop();
            icecast.stop();
        }
    }
}
