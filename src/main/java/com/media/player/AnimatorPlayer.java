/*
 * Plays audio and video streams on a single handler thread and paces the release of decoded video
 * frames against a clock. playVideo and playAudio post their setup to the handler. The renderers
 * then report their state back through onVideoState and onAudioState, and those callbacks post a
 * tick that polls until enough data is buffered before starting playback. In AUDIO_VIDEO mode, a
 * TimeAnimator drives frame release, but the clock it uses is the audio renderer's position. In
 * VIDEO_ONLY mode the clock is the animator's own elapsed time. In AUDIO_ONLY mode no animator
 * runs, and a 100 ms repeating task updates the clock. Each clock update also checks every track
 * for a data stall.
 */
package com.media.player;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class AnimatorPlayer extends BasePlayer {
    /**
     * Set to null by stop; the posted runnables test for null so that they do nothing after a
     * stop.
     */
    private TimeAnimator timeAnimator;
    /**
     * Holds frames waiting for release. It is shared with the video renderer through
     * setFrameQueue. The renderer runs as its own thread, since stop interrupts and joins it, so a
     * concurrent queue is used.
     */
    private Queue<Sample> sampleQueue;
    /**
     * Both positions are measured from firstSampleTime. checkDataStall compares them with the
     * elapsed wall clock.
     */
    private long videoPositionMs;
    private long audioPositionMs;

    private Runnable videoTick = new Runnable() {
        @Override
        public void run() {
            // Runs only while the video start is pending. Any other state, such as FAILED or
            // PLAYING, ends the polling.
            if (playbackState == PlayerApi.PlayerEvent.UPDATING_VIDEO) {
                // race with media stop call
                if (videoStream != null && videoThread != null && timeAnimator != null) {
                    // Buffered span is the last timestamp minus the first. For example, 10800 -
                    // 10000 = 800 ms is still below the default minBufferMs of 1000, so the tick
                    // repeats after 100 ms.
                    long videoCacheMs = videoStream.getLastTimestamp().getTimestampMs() - videoStream.getFirstTimestamp().getTimestampMs();
                    Log.d("PlayerV16", String.format("Video cache %dms", videoCacheMs));
                    if (videoCacheMs >= minBufferMs) {
                        // Audio starts at the same moment as the animator, so both clocks begin
                        // together.
                        timeAnimator.setTimeListener(timeListener);
                        timeAnimator.start();
                        if (audioTrack != null) {
                            audioTrack.play();
                        }
                        notifyState(PlayerApi.PlayerEvent.PLAYING, PlayerApi.ErrorCode.SUCCESS);
                    } else {
                        getHandler().postDelayed(videoTick, 100);
                    }
                }
            }
        }
    };

    private TimeAnimator.TimeListener timeListener = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTimeMs, long deltaMs) {
            // In AUDIO_VIDEO mode, video follows the audio position so that the two stay in sync.
            // A position of -1 means the audio position is not yet available, and that tick is
            // skipped.
            if (mediaType == PlayerApi.MediaMode.AUDIO_VIDEO) {
                if (audioThread == null) {
                    return;
                }
                // playback clock should use audio timer
                long audioTimeMs = ((AudioRenderer) audioThread).getPositionMs();
                if (audioTimeMs == -1) {
                    return;
                }
                drainUntil(audioTimeMs);
                audioPositionMs = audioTimeMs;
            } else {
                drainUntil(totalTimeMs);
            }

            // The clock update has to come before the stall check, because the check reads
            // lastTickNanos.
            updateClock();
            checkDataStall();
        }
    };

    private Runnable audioTick = new Runnable() {
        @Override
        public void run() {
            // Used only in AUDIO_ONLY mode. If audioTrack was never set by the INITIALIZED state,
            // the tick returns without reposting.
            if (playbackState == PlayerApi.PlayerEvent.BUFFERING) {
                // race with media stop call
                if (audioStream != null && audioThread != null && audioTrack != null) {
                    long audioCacheMs = audioStream.getLastTimestamp().getTimestampMs() - audioStream.getFirstTimestamp().getTimestampMs();
                    Log.d("PlayerV16", String.format("Audio cache %dms", audioCacheMs));
                    if (audioCacheMs >= minBufferMs) {
                        audioTrack.play();
                        notifyState(PlayerApi.PlayerEvent.PLAYING, PlayerApi.ErrorCode.SUCCESS);
                        // After playback starts, audioClock takes over the clock and stall checks,
                        // running every 100 ms.
                        getHandler().postDelayed(audioClock, 100);
                    } else {
                        getHandler().postDelayed(audioTick, 100);
                    }
                }
            }
        }
    };

    private Runnable audioClock = new Runnable() {
        @Override
        public void run() {
            if (audioThread != null) {
                // update audio clock
                audioPositionMs = ((AudioRenderer) audioThread).getPositionMs();
                // update player clock
                updateClock();
                checkDataStall();
                // Reposts itself until stop clears audioThread. stop also removes all pending
                // callbacks.
                getHandler().postDelayed(this, 100);
            }
        }
    };

    AnimatorPlayer(Handler handler) {
        super(handler);
        sampleQueue = new ConcurrentLinkedQueue<>();
        timeAnimator = new TimeAnimator();
    }

    /**
     * tryRender returns false only after it drops a late frame. The loop therefore discards every
     * late frame at the queue head, then releases at most one due frame per clock tick.
     */
    private void drainUntil(long pts) {
        // drop outdated frames
        while (!tryRender(pts)) ;
    }

    private void renderSample(Sample sample, boolean force) {
        // Removes the queue head. Callers always pass the sample they just peeked.
        sampleQueue.remove();
        ((VideoRenderer) videoThread).releaseFrame(sample, force);
        videoPositionMs = sample.presentationTimeMs - firstSampleTime;
    }

    private boolean tryRender(long pts) {
        Sample sample = sampleQueue.peek();
        if (sample != null) {
            // Worked example with firstSampleTime 5000 and a clock of 800. A frame at 5400 gives
            // delta -400, so it is released with force false and the loop goes on. A frame at 5700
            // gives -100, and since 700 < 800 it is released with force true. A frame at 5900
            // stays queued.
            long deltaMs = sample.presentationTimeMs - firstSampleTime - pts;
            if (deltaMs < -300L && mediaType == PlayerApi.MediaMode.AUDIO_VIDEO) {
                // Timer skew - release the late frame
                Log.d("PlayerV16", "Drift=" + deltaMs + "ms presentationTimeMs=" + sample.presentationTimeMs);
                renderSample(sample, false);
                return false;
            }
            if (sample.presentationTimeMs - firstSampleTime < pts) {
                renderSample(sample, true);
            }
        }
        return true;
    }

    private void initVideoRenderer() {
        // The sequence header must parse before a renderer is created. On failure, no renderer
        // exists and videoThread stays null.
        SequenceHeader sh = SequenceHeader.parse(videoStream.getMimeType(), videoStream.getCodecData());
        if (sh == null) {
            // A parse failure reports FAILED like a codec init failure does.
            notifyStateWithMessage(PlayerApi.PlayerEvent.FAILED, PlayerApi.ErrorCode.CODEC_ERROR, "Can't parse video sequence header");
            return;
        }
        // All of the configuration is applied before initCodec and start. If initCodec throws, the
        // thread is never started.
        videoThread = new VideoRenderer();
        videoThread.setStateListener(this);
        videoThread.setSource(videoStream);
        videoThread.setMaxSize(videoWidth, videoHeight);
        videoThread.setCodecConfig(sh);
        videoThread.setSurface(surface);
        ((VideoRenderer) videoThread).setFrameQueue(sampleQueue);
        try {
            videoThread.initCodec();
            videoThread.start();
        } catch (Exception e) {
            notifyStateWithMessage(PlayerApi.PlayerEvent.FAILED, PlayerApi.ErrorCode.CODEC_ERROR, e.getMessage());
        }
    }

    private void startAudioWhenVideoReady() {
        // firstSampleTime is set by playVideo's posted task. Audio needs it as its time origin, so
        // this polls every 100 ms until it is set.
        if (firstSampleTime != -1L) {
            startPlayback();
        } else {
            // start audio only after the video stream has set the first sample time
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAudioWhenVideoReady();
                }
            }, 100);
        }
    }

    private void reportStall() {
        // Skips the call when the state is already FAILED, so that repeated stall checks on later
        // ticks do not send the event again.
        if (playbackState != PlayerApi.PlayerEvent.FAILED) {
            notifyState(PlayerApi.PlayerEvent.FAILED, PlayerApi.ErrorCode.NO_DATA);
        }
    }

    @Override
    public void onVideoState(PlayerState state) {
        videoState = state;
        switch (state) {
            case STARTED: {
                // In VIDEO_ONLY mode, the video start begins buffer polling. In AUDIO_VIDEO mode,
                // the audio renderer's STARTED state starts the polling instead, because the clock
                // depends on audio.
                switch (mediaType) {
                    case AUDIO_ONLY:
                        break;
                    case VIDEO_ONLY:
                        getHandler().post(videoTick);
                        break;
                    default:
                        break;
                }
                break;
            }
            case FAILED: {
                notifyState(PlayerApi.PlayerEvent.FAILED, PlayerApi.ErrorCode.CODEC_ERROR);
                break;
            }
        }
    }

    @Override
    void playVideo(final MediaStream stream) {
        // A stream that does not fit the mode is cancelled rather than left open.
        if (mediaType == PlayerApi.MediaMode.AUDIO_ONLY) {
            Log.e("PlayerV16", String.format("Ignore %s %s %s", stream.getMimeTypeTag(), stream.getTrackType(), mediaType));
            stream.cancel();
            return;
        }
        Log.d("PlayerV16", String.format("Play %s %s %s", stream.getMimeTypeTag(), stream.getTrackType(), mediaType));
        if (videoStream != null) {
            // player only support video switch in adaptive mode
            if (videoThread != null && videoThread.isAdaptive()) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoThread != null && timeAnimator != null) {
                            videoThread.setPendingSource(stream);
                            videoStream = stream;
                            notifyState(PlayerApi.PlayerEvent.UPDATING_VIDEO, PlayerApi.ErrorCode.SUCCESS);
                        }
                    }
                });
            } else {
                Log.e("PlayerV16", String.format("Ignore switch to %s", stream.getMimeTypeTag()));
                stream.cancel();
            }
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    videoStream = stream;
                    // The origin uses getPtsMs of the first timestamp, while buffer spans use
                    // getTimestampMs.
                    firstSampleTime = videoStream.getFirstTimestamp().getPtsMs();
                    initVideoRenderer();
                    // initVideoRenderer may already have reported FAILED. In that case the state
                    // is not overwritten.
                    if (playbackState != PlayerApi.PlayerEvent.FAILED) {
                        notifyState(PlayerApi.PlayerEvent.UPDATING_VIDEO, PlayerApi.ErrorCode.SUCCESS);
                    }
                }
            });
        }
    }

    @Override
    void stop() {
        // runOnHandlerSync first removes every pending tick and then blocks until teardown
        // finishes on the handler thread. The animator is ended before the renderers are joined,
        // so no frame release runs against a renderer that is stopping.
        runOnHandlerSync(new Runnable() {
            @Override
            public void run() {
                if (timeAnimator != null) {
                    timeAnimator.end();
                    timeAnimator = null;
                }

                stopVideoRenderer();
                stopAudioRenderer();
            }
        });
    }

    @Override
    public void onAudioState(PlayerState state) {
        audioState = state;
        switch (state) {
            case STARTED:
                switch (mediaType) {
                    case AUDIO_VIDEO:
                        getHandler().post(videoTick);
                        break;
                    case AUDIO_ONLY:
                        getHandler().post(audioTick);
                        break;
                    default:
                        break;
                }
                break;
            case FAILED:
                notifyStateWithMessage(PlayerApi.PlayerEvent.FAILED, PlayerApi.ErrorCode.CODEC_ERROR,
                        audioThread != null ? audioThread.getErrorMessage() : "");
                break;
            case INITIALIZED:
                // Keeps the AudioTrack so that the ticks can call play() once enough data is
                // buffered.
                if (audioThread != null) {
                    audioTrack = audioThread.getAudioTrack();
                }
                break;
        }
    }

    @Override
    void playAudio(final MediaStream stream) {
        if (mediaType == PlayerApi.MediaMode.VIDEO_ONLY) {
            Log.e("PlayerV16", String.format("Ignore %s %s %s", stream.getMimeTypeTag(), stream.getTrackType(), mediaType));
            stream.cancel();
            return;
        }
        Log.d("PlayerV16", String.format("Play %s %s %s", stream.getMimeTypeTag(), stream.getTrackType(), mediaType));
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                audioStream = stream;
                // AUDIO_VIDEO must wait for the video's first sample time before starting.
                // AUDIO_ONLY starts immediately, with firstSampleTime possibly still -1.
                switch (mediaType) {
                    case AUDIO_ONLY:
                        startPlayback();
                        break;
                    case AUDIO_VIDEO:
                        startAudioWhenVideoReady();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    void discard(MediaStream stream) {
    }

    @Override
    void checkDataStall() {
        // tickMs is the wall time between the first and the latest updateClock calls.
        long tickMs = TimeUnit.NANOSECONDS.toMillis(lastTickNanos - startNanos);
        if (audioStream != null) {
            long deltaMs = audioPositionMs - tickMs;
            // A stall means the clock has run more than bufferTarget ahead of a track. For
            // example, with a bufferTarget of 1000, a tickMs of 5000 and an audioPositionMs of
            // 3900, 5000 > 4900, so the stall is reported.
            if (tickMs > audioPositionMs + bufferTarget) {
                Log.e("PlayerV16", String.format(Locale.ENGLISH, "No audio data %dms", deltaMs));
                reportStall();
            }
        }
        if (videoStream != null) {
            long deltaMs = videoPositionMs - tickMs;
            if (tickMs > videoPositionMs + bufferTarget) {
                Log.e("PlayerV16", String.format(Locale.ENGLISH, "No video data %dms", deltaMs));
                reportStall();
            }
        }
    }

    @Override
    void startPlayback() {
        // prepareAudio reads audioThread, so the renderer has to be created first.
        audioThread = new AudioRenderer();
        prepareAudio();
    }
}
