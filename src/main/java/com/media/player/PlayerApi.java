/*
 * Public entry point that turns one playback request into a connection and a renderer. start asks
 * ConnectionManager to connect and registers per-request options and ordered video and audio track
 * sets. ConnectionManager then calls back through the RenderCallback methods: onStreamsAvailable
 * sorts tracks, settles the media mode, builds the renderer and, for SLDP, requests the chosen
 * tracks. onFrameReady hands ready tracks to the renderer according to playerState, and
 * onStreamReset restarts after starvation or re-requests a probe track. Only one request can be
 * active at a time, and release nulls the handler, after which the guarded public methods throw.
 */
package com.media.player;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Player API to use as follows:
 * player = new PlayerApi();
 * player.setSurface(surface);
 * player.setCallback(callback);
 * request_id = player.start(options);
 * ...
 *
 * player.stop(request_id);
 * ...
 * player.release();
 */

@SuppressWarnings("all")
public class PlayerApi implements RenderCallback {
    /**
     * Active requests by id; start refuses to open a new request while this is non-empty.
     */
    private Map<Integer, RenderOptions> requests = new ConcurrentHashMap<>();
    /**
     * Per-request sets ordered by TrackComparator; firstVideoTrack and lastVideoTrack read their
     * two ends.
     */
    private Map<Integer, NavigableSet<MediaStream>> videoTracks = new ConcurrentHashMap<>();
    private Map<Integer, NavigableSet<MediaStream>> audioTracks = new ConcurrentHashMap<>();
    private BasePlayer renderer;
    private Surface surface;
    private PlayerCallback listener;
    /**
     * Video track currently handed to the renderer; onFrameReady replaces it on start or switch.
     */
    private MediaStream currentVideoTrack;
    private MediaStream audioTrack;
    /**
     * Alternative video track recorded while probing; onStreamReset compares reset streams against
     * it.
     */
    private MediaStream probeTrack;
    private ProbeState probeState = ProbeState.INITIAL;
    /**
     * Passed to buffer monitor resets and as the last argument of the probe re-request command.
     */
    private int probeDelay = 1000;
    /**
     * Read by onFrameReady and onStreamReset to choose between starting, probing, switching and
     * restarting; start resets it to INITIAL.
     */
    private PlayerState playerState = PlayerState.INITIAL;
    private Handler handler;
    private HandlerThread handlerThread = new HandlerThread("com.example.sldp_player");

    {
        // The thread starts at construction and the handler is bound to its looper; renderers post
        // to this handler. A null handler marks a released player.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private Timer timer;

    /**
     * Application callback, passed to ConnectionManager on connect and to each renderer.
     */
    public interface PlayerCallback {

        void onPlayerEvent(PlayerEvent event, ErrorCode reason, String reason_text);

        void onData(int requestId, byte[] bytes);

        void onJsonMessage(int requestId, JSONObject message);

        void onConnectionStateChanged(int requestId, ConnectionState connectionState, ErrorCode reason, JSONObject properties);

        Handler getHandler();
    }

    public enum PlayerEvent {
        BUFFERING,
        PLAYING,
        UPDATING_VIDEO,
        FAILED
    }

    public enum ErrorCode {
        SUCCESS,
        CONN_FAIL,
        AUTH_FAIL,
        HANDSHAKE_FAIL,
        CODEC_ERROR,
        NO_VIDEO_TRACK,
        NO_AUDIO_TRACK,
        NO_DATA,
        UNKNOWN_FAIL
    }

    public enum ConnectionState {
        INITIALIZED,
        CONNECTED,
        SETUP,
        PLAY,
        DISCONNECTED
    }

    public enum MediaMode {
        AUDIO_ONLY,
        VIDEO_ONLY,
        AUDIO_VIDEO,
    }

    public enum TrackType {
        UNKNOWN,
        VIDEO,
        AUDIO
    }

    /**
     * In the code shown, INITIAL, WILL_SWITCH and WILL_GO_DOWN become PLAY_ONE when a video track
     * is ready, PROBE records a probe track, and STARVATION leads to a restart through
     * onStreamReset; in PLAY_ONE and STARVATION a ready video track is not acted on.
     */
    private enum PlayerState {
        INITIAL,
        PLAY_ONE,
        WILL_SWITCH,
        WILL_GO_DOWN,
        STARVATION,
        PROBE
    }

    /**
     * DONE and DO_NEXT decide in onStreamReset whether a reset probe track is dropped or requested
     * again; start puts it back to INITIAL.
     */
    private enum ProbeState {
        INITIAL,
        IN_PROGRESS,
        DO_NEXT,
        DONE,
        SUSPENDED
    }

    /**
     * Derived from the URL scheme by parseScheme.
     */
    enum StreamScheme {
        RTMP,
        SLDP,
        ICECAST,
        UNKNOWN
    }

    public static class VideoSize {
        public int width;
        public int height;

        public VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Plain double division: 1920x1080 gives about 1.778; a zero height gives infinity or NaN
         * rather than an exception.
         */
        public double getAspectRatio() {
            return (double) width / (double) height;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;

            if (other == null || getClass() != other.getClass())
                return false;

            VideoSize videoSize = (VideoSize) other;
            return width == videoSize.width && height == videoSize.height;
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps ASCII digits whatever the device locale, giving for example
            // 1280x720.
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }
    }

    private AnimatorPlayer newRenderer(RenderOptions options) {

        // Options are not consulted; every renderer is an AnimatorPlayer posting to the player's
        // handler thread.
        return new AnimatorPlayer(handler);
    }

    /**
     * Start audio/video playback
     * Returns new request Id, or -1 if no request was started.
     */
    public int start(RenderOptions options) {
        // The surface must be set first unless the scheme is http(s) or the mode is AUDIO_ONLY,
        // otherwise IllegalArgumentException. If a request is already active nothing changes and
        // -1 is returned; if connect returns -1, only playerState and probeState were reset.
        int newRequestId;

        if (handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        Log.v("SldpPlayer", String.format("Running on %s %s %d", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));

        newRequestId = -1;
        // do not permit to add a request while old request is on
        if (requests.isEmpty()) {
            // reset on each start
            playerState = PlayerState.INITIAL;
            probeState = ProbeState.INITIAL;
            StreamScheme scheme = parseScheme(options.name);

            if (surface == null &&
                    scheme != StreamScheme.ICECAST &&
                    options.mode != MediaMode.AUDIO_ONLY
            ) {
                throw new IllegalArgumentException("Passed null surface, but requested video playback");
            }

            // Options and empty track sets are registered only under a valid new id, for the
            // stream callbacks to fill.
            newRequestId = ConnectionManager.instance.connect(options, this, listener);
            if (newRequestId != -1) {
                requests.put(newRequestId, options);

                videoTracks.put(newRequestId, new TreeSet<>(new TrackComparator()));
                audioTracks.put(newRequestId, new TreeSet<>(new TrackComparator()));
            }
        }
        return newRequestId;
    }

    /**
     * Call at the end of player's life-cycle
     */
    public void release() {
        // Tears down every request, then the handler and its thread; afterwards start, stop,
        // getVideoSize, setSurface and setCallback throw IllegalStateException, while release
        // itself can run again without effect.
        Log.v("SldpPlayer", "release SldpPlayer");

        // disconnect all
        for (int request_id : requests.keySet()) {
            ConnectionManager.instance.removeConnection(request_id);
        }
        requests.clear();

        videoTracks.clear();
        audioTracks.clear();

        // close renderer
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }

        if (handler != null) {
            // Pending renderer work is discarded before the thread quits.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        quitHandlerThread();

        Log.v("SldpPlayer", "SldpPlayer released");
    }

    /**
     * Closes one request and the shared renderer; unknown ids pass through the map removals
     * without error. playerState, probeState and the track fields are left as they are until the
     * next start resets the two states.
     */
    public void stop(int request_id) {
        if (handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        ConnectionManager.instance.removeConnection(request_id);

        requests.remove(request_id);

        videoTracks.remove(request_id);
        audioTracks.remove(request_id);

        // close renderer
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns info about the current video stream
     */
    public VideoSize getVideoSize() {
        if (handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Null until a video track has been handed to the renderer.
        return (currentVideoTrack != null) ? currentVideoTrack.getVideoSize() : null;
    }


    public void setSurface(Surface surface) {
        if (handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        this.surface = surface;
    }

    public void setCallback(PlayerCallback listener) {
        if (handler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        this.listener = listener;

    }

    /**
     * Internal method to notify that stream info is available
     */
    @Override
    public void onStreamsAvailable(int request_id) {
        // Only the first stream notification builds a renderer; later ones are logged and dropped
        // until stop or release clears it.
        if (renderer != null) {
            Log.w("SldpPlayer", "Ignore stream info");
            return;
        }
        RenderOptions options = requests.get(request_id);

        NavigableSet<MediaStream> set_v = videoTracks.get(request_id);
        NavigableSet<MediaStream> set_a = audioTracks.get(request_id);
        // Ids already stopped or never started have no options or sets, so the call does nothing.
        if (options == null || set_v == null || set_a == null) {
            return;
        }

        for (MediaStream track : ConnectionManager.instance.getTracks(request_id)) {
            Log.d("SldpPlayer", String.format("%d %s %s %s", track.getConnectionId(), track.getMimeTypeTag(), track.getTrackType(), track.getState()));

            // Tracks of UNKNOWN type go into neither set.
            if (track.getTrackType() == TrackType.VIDEO) {
                set_v.add(track);
            } else if (track.getTrackType() == TrackType.AUDIO) {
                set_a.add(track);
            }
        }

        // Mode actually offered by the stream; if there are no tracks at all, the request fails
        // with UNKNOWN_FAIL.
        MediaMode mode;
        if (set_v.size() > 0 && set_a.size() > 0) {
            mode = MediaMode.AUDIO_VIDEO;
        } else if (set_v.size() > 0) {
            mode = MediaMode.VIDEO_ONLY;
        } else if (set_a.size() > 0) {
            mode = MediaMode.AUDIO_ONLY;
        } else {
            notifyDisconnected(request_id, ConnectionState.DISCONNECTED, ErrorCode.UNKNOWN_FAIL);
            return;
        }

        // Reconciles the requested mode with the offered one and writes it back into options,
        // which a later restart reuses. Examples: AUDIO_VIDEO with only video offered becomes
        // VIDEO_ONLY; VIDEO_ONLY with only audio fails with NO_VIDEO_TRACK; VIDEO_ONLY with both
        // offered stays VIDEO_ONLY.
        switch (options.mode) {
            case AUDIO_VIDEO:
                options.mode = mode;
                break;
            case VIDEO_ONLY:
                if (mode == MediaMode.AUDIO_ONLY) {
                    notifyDisconnected(request_id, ConnectionState.DISCONNECTED, ErrorCode.NO_VIDEO_TRACK);
                    return;
                }
                options.mode = MediaMode.VIDEO_ONLY;
                break;
            case AUDIO_ONLY:
                if (mode == MediaMode.VIDEO_ONLY) {
                    notifyDisconnected(request_id, ConnectionState.DISCONNECTED, ErrorCode.NO_AUDIO_TRACK);
                    return;
                }
                options.mode = MediaMode.AUDIO_ONLY;
                break;
            default:
                throw new IllegalArgumentException();
        }

        renderer = createRenderer(request_id, surface, options);

        // Only SLDP sources get explicit track requests here.
        if (parseScheme(options.name) == StreamScheme.SLDP) {
            attachTracks(request_id, options);
        }
    }

    /**
     * Internal method to notify that new data has arrived
     */
    @Override
    public void onFrameReady(MediaStream stream) {
        // Frames reported before a renderer exists are not played.
        if (renderer == null) {
            Log.v("SldpPlayer", "Ignore buffer ready");
            return;
        }

        // The branch is chosen by ConnectionManager's lookup by stream and connection id, not by
        // the stream's own trackType.
        switch (ConnectionManager.instance.getStream(stream.getStreamId(), stream.getConnectionId())) {
            case VIDEO:
                switch (playerState) {
                    case INITIAL:
                    case WILL_SWITCH:
                        // just go
                        currentVideoTrack = stream;
                        playerState = PlayerState.PLAY_ONE;
                        renderer.playVideo(currentVideoTrack);
                        Log.d("SldpPlayer", "play" + currentVideoTrack.getMimeTypeTag() + "; state=" + playerState);
                        break;
                    case PROBE:
                        // set probe stream
                        if (!stream.getMimeTypeTag().equals(currentVideoTrack.getMimeTypeTag())) {
                            // A track with the same tag as the one playing is not taken as a
                            // probe.
                            probeTrack = stream;
                            if (probeTrack.getBufferMonitor().isIdle()) {
                                // Monitors are re-armed with probeDelay only when idle, so one
                                // already in use keeps its state.
                                probeTrack.getBufferMonitor().reset(probeDelay);
                            }
                            if (currentVideoTrack.getBufferMonitor().isIdle()) {
                                currentVideoTrack.getBufferMonitor().reset(probeDelay);
                            }
                        }
                        break;
                    case WILL_GO_DOWN:
                        // next stream is ready to start
                        currentVideoTrack = stream;
                        playerState = PlayerState.PLAY_ONE;
                        renderer.playVideo(currentVideoTrack);
                        break;
                }
                break;

            case AUDIO:
                // Each ready audio track replaces the previous one whatever the playerState.
                audioTrack = stream;
                renderer.playAudio(audioTrack);
                break;
        }
    }

    /**
     * Queue and schedule notifications need no action at this level.
     */
    @Override
    public void onFrameQueued(MediaStream stream, long offset) {
    }

    @Override
    public void onFrameScheduled(MediaStream stream, long offset) {
    }

    /**
     * Internal method to notify that a stream buffer was released
     */
    @Override
    public void onStreamReset(MediaStream stream) {
        // Acts in only two situations: during STARVATION it restarts the whole player once the
        // active tracks are stopped; otherwise, a reset of the probe track is answered according
        // to playerState and probeState. Resets of other tracks are only logged.
        Log.d("SldpPlayer", "onBufferRelease: connection_id=" + stream.getStreamId() + "; stream=" + stream.getMimeTypeTag());

        if (playerState == PlayerState.STARVATION) {
            // restart only when every active track is stopped
            boolean need_restart;
            if (currentVideoTrack != null && audioTrack != null) {
                need_restart = currentVideoTrack.getState() == MediaStream.BufferState.STOP &&
                        audioTrack.getState() == MediaStream.BufferState.STOP;
            } else if (currentVideoTrack != null) {
                need_restart = currentVideoTrack.getState() == MediaStream.BufferState.STOP;
            } else if (audioTrack != null) {
                need_restart = audioTrack.getState() == MediaStream.BufferState.STOP;
            } else {
                need_restart = false;
            }

            if (need_restart) {
                // The restart path requires the old renderer to have been cleared already; a live
                // renderer raises RuntimeException.
                if (renderer != null) {
                    throw new RuntimeException(); // should not happen here
                }

                // The stream id doubles as the request id; a stopped request yields null and no
                // restart.
                RenderOptions options = requests.get(stream.getStreamId());

                if (options != null) {
                    // restart player
                    renderer = createRenderer(stream.getStreamId(), surface, options);
                    playerState = PlayerState.INITIAL;

                    if (currentVideoTrack != null) {
                        // The restart begins again from the first video track in comparator order,
                        // even if another one was playing.
                        currentVideoTrack = firstVideoTrack(stream.getStreamId());

                        // If that track is still playing, it is cancelled and no restart commands
                        // are queued in this call.
                        if (currentVideoTrack.getState() != MediaStream.BufferState.STOP) {
                            currentVideoTrack.cancel();
                            return;
                        }
                    }

                    // Start offset given to both tracks; for example, legacyTimeoutMs 3000 and
                    // startDelayMs 1000 give 2000.
                    int offset = options.legacyTimeoutMs -  options.startDelayMs;

                    // Commands are queued per track rather than dispatched at once, audio first.
                    if (audioTrack != null) {
                        ConnectionManager.instance.addPendingCommand(stream.getStreamId(), new Connection.Command(audioTrack.getConnectionId(), offset, 0));
                    }

                    if (currentVideoTrack != null) {
                        ConnectionManager.instance.addPendingCommand(stream.getStreamId(), new Connection.Command(currentVideoTrack.getConnectionId(), offset, 0));
                    }
                }
            }
        } else if (stream == probeTrack) {
            // A finished switch drops the probe track and re-requests its connection with zero
            // arguments.
            if (playerState == PlayerState.WILL_SWITCH && probeState == ProbeState.DONE) {
                probeTrack = null;
                ConnectionManager.instance.addPendingCommand(stream.getStreamId(), new Connection.Command(stream.getConnectionId(), 0, 0));
            } else if (playerState == PlayerState.PROBE && probeState == ProbeState.DO_NEXT) {
                // While still probing, the same track is re-requested with probeDelay as the last
                // argument.
                ConnectionManager.instance.addPendingCommand(stream.getStreamId(), new Connection.Command(stream.getConnectionId(), 0, probeDelay));
            }
        }
    }

    private void quitHandlerThread() {
        // The field is nulled in finally, so a second call returns here.
        if (handlerThread == null) {
            return;
        }

        Log.v("SldpPlayer", "quit handlerThread");
        boolean quit_status = handlerThread.quit();
        Log.v("SldpPlayer", "stop handlerThread " + quit_status);
        try {
            // Waits at most 500 ms; an interrupt during the wait is re-asserted on the current
            // thread.
            handlerThread.join(500);
            Log.v("SldpPlayer", "join handlerThread " + handlerThread.isAlive());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            handlerThread = null;
        }
        Log.v("SldpPlayer", "handlerThread stopped");
    }

    private MediaStream firstVideoTrack(int request_id) {
        NavigableSet<MediaStream> set = videoTracks.get(request_id);
        // A missing set gives null, but an empty set makes iterator().next() throw
        // NoSuchElementException.
        return (set != null) ? set.iterator().next() : null;
    }

    private MediaStream lastVideoTrack(int request_id) {
        NavigableSet<MediaStream> set = videoTracks.get(request_id);
        // Unlike firstVideoTrack, an empty set gives null.
        return (set != null && set.descendingIterator().hasNext()) ? set.descendingIterator().next() : null;
    }

    /**
     * Options, surface and the app listener are pushed into a fresh renderer, which first reports
     * BUFFERING.
     */
    private BasePlayer createRenderer(int request_id, Surface surface, RenderOptions options) {
        StreamScheme scheme = parseScheme(options.name);
        Log.d("SldpPlayer", "scheme=" + scheme);
        Log.d("SldpPlayer", "audio/video mode=" + options.mode);

        BasePlayer renderer = newRenderer(options);
        renderer.setListener(listener);
        renderer.notifyState(PlayerEvent.BUFFERING, ErrorCode.SUCCESS);
        renderer.setBufferMs(options.startDelayMs);
        renderer.setBufferTarget(options.retryDelayMs);
        renderer.setSurface(surface);
        renderer.setMediaType(options.mode);

        // The size hint comes from the last video track in comparator order.
        MediaStream video_track = lastVideoTrack(request_id);
        if (video_track != null) {
            renderer.setVideoSize(video_track.getVideoSize());
        }
        return renderer;
    }

    /**
     * Matching is case-insensitive: http and https map to ICECAST, sldp, sldps, ws and wss to
     * SLDP, and rtmp to RTMP; no scheme or any other scheme gives UNKNOWN. Example: WSS matches
     * wss and yields SLDP.
     */
    static StreamScheme parseScheme(String mediaUrl) {
        Uri uri = Uri.parse(mediaUrl);
        String scheme_str = uri.getScheme();
        if (scheme_str == null) {
            return StreamScheme.UNKNOWN;
        } else if (scheme_str.equalsIgnoreCase("http") || scheme_str.equalsIgnoreCase("https")) {
            return StreamScheme.ICECAST;
        } else if (scheme_str.equalsIgnoreCase("sldp") || scheme_str.equalsIgnoreCase("sldps") || scheme_str.equalsIgnoreCase("ws") || scheme_str.equalsIgnoreCase("wss")) {
            return StreamScheme.SLDP;
        } else if (scheme_str.equalsIgnoreCase("rtmp")) {
            return StreamScheme.RTMP;
        }
        return StreamScheme.UNKNOWN;
    }

    private void notifyDisconnected(int request_id, ConnectionState connection_state, ErrorCode error_code) {
        // Failures are reported through ConnectionManager, like real connection changes, with
        // empty properties.
        ConnectionManager.instance.onConnectionStateChanged(request_id, connection_state, error_code, new JSONObject());
    }

    /**
     * Picks at most one video and one audio track for the mode and sends their requests in a
     * single dispatch; each command carries the track's connection id and options.maxBuffers.
     */
    private void attachTracks(int request_id, RenderOptions options) {
        NavigableSet<MediaStream> set_v = videoTracks.get(request_id);
        NavigableSet<MediaStream> set_a = audioTracks.get(request_id);
        if (set_v == null || set_a == null) {
            return;
        }

        // commands for the selected tracks
        Vector<Connection.Command> command_vector = new Vector<>();

        if (options.mode != MediaMode.AUDIO_ONLY) {
            MediaStream min_track = null;
            if (options.minSize != null) {
                // floor returns the greatest track ordered at or below a size-only stream built
                // from minSize, or null if there is none.
                min_track = set_v.floor(MediaStream.createWithSize(options.minSize.width, options.minSize.height));
            }

            if (min_track != null) {
                command_vector.add(new Connection.Command(min_track.getConnectionId(), options.maxBuffers, 0));
            } else {
                Iterator<MediaStream> itr_v = set_v.iterator();
                if (itr_v.hasNext()) {
                    command_vector.add(new Connection.Command(itr_v.next().getConnectionId(), options.maxBuffers, 0));
                }
            }
        }

        if (options.mode != MediaMode.VIDEO_ONLY) {
            // Audio always takes the first track in comparator order.
            Iterator<MediaStream> itr_a = set_a.iterator();
            if (itr_a.hasNext()) {
                command_vector.add(new Connection.Command(itr_a.next().getConnectionId(), options.maxBuffers, 0));
            }
        }

        ConnectionManager.instance.dispatchCommands(request_id, command_vector);
    }
}
