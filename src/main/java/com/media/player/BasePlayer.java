/*
 * Holds the state shared by the player implementations: the streams, the renderer threads, the
 * buffer settings and the playback clock. It also provides the common plumbing. State changes are
 * posted to the listener's handler. Renderers are stopped by interrupting and joining them.
 * Teardown runs synchronously on the player handler. The subclass supplies the play, stop and
 * stall-check logic, and it configures the audio renderer through prepareAudio after it creates
 * audioThread.
 */
package com.media.player;

import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

abstract class BasePlayer implements PlayerListener {
    PlayerApi.MediaMode mediaType = PlayerApi.MediaMode.AUDIO_VIDEO;
    PlayerState audioState = PlayerState.FAILED;
    PlayerState videoState = PlayerState.FAILED;
    PlayerApi.PlayerEvent playbackState = PlayerApi.PlayerEvent.BUFFERING;
    Surface surface;
    AudioThread audioThread;
    VideoRendererBase videoThread;
    MediaStream videoStream;
    MediaStream audioStream;
    /**
     * Allowed lag, in ms, before a track is reported as stalled. setBufferTarget replaces it with
     * its argument plus 100.
     */
    int bufferTarget = 1000;
    /**
     * The defaults are the maximum frame size passed to the video renderer until setVideoSize
     * changes them.
     */
    int videoWidth = 3840;
    int videoHeight = 2160;
    long lastTickNanos;
    /**
     * -1 means the clock has not started yet. The first updateClock call replaces it.
     */
    long startNanos = -1L;
    /**
     * -1 until the first video timestamp is known. Renderer positions and the frame queue are
     * measured relative to this value.
     */
    long firstSampleTime = -1L;
    AudioTrack audioTrack;
    private Handler handler;
    private PlayerApi.PlayerCallback listener;
    int minBufferMs = 1000;
    private float playbackRate = 1.f;

    BasePlayer(Handler handler) {
        // A handler is required, because all of the player's work is posted to it.
        if (handler == null) {
            throw new IllegalArgumentException();
        }
        this.handler = handler;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    abstract void startPlayback();

    /**
     * Minimal requested buffer before renderer will start playback
     *
     * @param ms buffer in millis
     */
    void setBufferMs(int ms) {
        minBufferMs = ms;
    }

    void setSurface(Surface surface) {
        this.surface = surface;
    }

    void setMediaType(PlayerApi.MediaMode type) {
        mediaType = type;
    }

    void notifyState(final PlayerApi.PlayerEvent state, final PlayerApi.ErrorCode status) {
        notifyStateWithMessage(state, status, "");
    }

    void notifyStateWithMessage(final PlayerApi.PlayerEvent state, final PlayerApi.ErrorCode status, final String message) {
        Log.d("Player", String.format("onPlaybackStateChanged: state=%s status=%s", state, status));
        // The event is delivered asynchronously on the listener's own handler. playbackState is
        // updated only when the event is posted. With no listener or handler it keeps its previous
        // value, which the subclass's state checks read.
        if (listener != null) {
            Handler h = listener.getHandler();
            if (h != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlayerEvent(state, status, message);
                    }
                });
                playbackState = state;
            }
        }
    }

    void setListener(PlayerApi.PlayerCallback listener) {
        this.listener = listener;
    }

    void setVideoSize(PlayerApi.VideoSize size) {
        this.videoWidth = size.width;
        this.videoHeight = size.height;
    }

    abstract void playVideo(MediaStream media);

    void runOnHandlerSync(Runnable runnable) {
        Log.v("Player", "release");
        // Passing a null token removes every pending callback and message on the handler, which
        // cancels any scheduled ticks before the release task runs.
        getHandler().removeCallbacksAndMessages(null);

        Log.v("Player", "post release Runnable");
        FutureTask<Void> futureTask = new FutureTask<>(runnable, null);
        getHandler().post(futureTask);
        try {
            // Blocks the caller until the task has run on the handler thread, so this must be
            // called from a different thread. Exceptions thrown by the task end the wait without
            // being reported.
            futureTask.get();
            Log.v("Player", "release Runnable completed");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
        }
    }

    abstract void stop();

    /**
     * Set how far in millis the player clock may run ahead of a track before it is reported as stalled
     *
     * @param ms allowed lag in millis
     */
    void setBufferTarget(int ms) {
        // Adds 100 ms of slack. For example, an argument of 500 gives a threshold of 600 ms.
        bufferTarget = ms + 100;
    }

    abstract void playAudio(MediaStream media);

    void stopVideoRenderer() {
        if (videoThread != null) {
            Log.v("Player", "stop videoRenderer");
            try {
                // Interrupts the renderer and then waits for it to exit. If the wait is
                // interrupted, the flag is restored, and the field is cleared in either case.
                videoThread.interrupt();
                videoThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                videoThread = null;
            }
            Log.v("Player", "videoRenderer stopped");
        }
    }

    abstract void discard(MediaStream media);

    void stopAudioRenderer() {
        if (audioThread != null) {
            Log.v("Player", "stop audioRenderer");
            try {
                audioThread.interrupt();
                audioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                audioThread = null;
            }
            Log.v("Player", "audioRenderer stopped");
        }
    }

    /**
     * Update internal player clock
     */
    void updateClock() {
        // Only the first call fixes the start time. Later calls only move the latest tick forward.
        if (startNanos == -1L) {
            startNanos = System.nanoTime();
        }
        lastTickNanos = System.nanoTime();
    }

    /**
     * Check for data stalls.
     * Method should report media state change in case of stall in one of media tracks.
     */
    abstract void checkDataStall();

    void prepareAudio() {
        // Requires audioStream to be set and audioThread to be created. Every setter runs before
        // initCodec, and start runs only if init succeeds.
        SequenceHeader sh = SequenceHeader.parse(audioStream.getMimeType(), audioStream.getCodecData());
        if (sh == null) {
            notifyStateWithMessage(PlayerApi.PlayerEvent.FAILED, PlayerApi.ErrorCode.CODEC_ERROR, "Can't parse audio sequence header");
        } else {
            audioThread.setStateListener(this);
            audioThread.setSource(audioStream);
            audioThread.setCodecConfig(sh);
            // Gives audio the same time origin as video, so that their positions can be compared.
            audioThread.setFirstSampleTime(firstSampleTime);
            audioThread.setBufferMs(minBufferMs);
            try {
                audioThread.initCodec();
                audioThread.start();
            } catch (Exception e) {
                notifyStateWithMessage(PlayerApi.PlayerEvent.FAILED, PlayerApi.ErrorCode.CODEC_ERROR, e.getMessage());
            }
        }
    }
}
