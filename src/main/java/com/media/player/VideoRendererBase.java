/*
 * Runs a decoder thread that fetches chunks from a MediaStream in index order and copies each into
 * a MediaCodec input buffer. It calls the subclass's drainOutput before each fetch and
 * scheduleNext after each queue. setCodecConfig, setSurface and optionally setMaxSize must come
 * before initCodec, which must come before start; setSource must supply a stream first. A pending
 * stream replaces the current one when the chunk being fed ends at the raw time where the pending
 * stream starts, which needs adaptive playback.
 */
package com.media.player;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

abstract class VideoRendererBase extends Thread {

    private static final String TAG = "VideoRendererBase";

    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private Surface surface;

    private PlayerListener stateListener;

    /**
     * Next chunk index to request. It is set one past each fetched chunk's own index, so skipped
     * indices are not revisited, and it is reset to 0 on a switch.
     */
    private long nextIndex;

    private MediaStream pendingSource;

    private SequenceHeader codecConfig;

    /**
     * Default bounds, replaced by setMaxSize, that size the codec's largest input buffer in
     * initCodec.
     */
    private int maxWidth = 3840;

    private int maxHeight = 2160;

    MediaStream currentSource;

    DataChunk currentFrame;

    MediaCodec codec;

    private boolean adaptivePlayback;

    /**
     * For AVC only, the start code, SPS, start code and PPS go ahead of the frame data in the same
     * input buffer; other types add nothing.
     */
    private void writeCodecConfig(ByteBuffer buffer) {
        if (currentSource.getMimeType().equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            buffer.put(SequenceHeader.NAL_START_CODE);
            buffer.put(codecConfig.getSps());
            buffer.put(SequenceHeader.NAL_START_CODE);
            buffer.put(codecConfig.getPps());
        }
    }

    /**
     * put advances past any config bytes, so the frame follows them. flip then sets the limit to
     * the total written, which remaining reports as the size. scheduleNext runs before
     * currentFrame is cleared because subclasses read it.
     */
    private void queueBuffer(ByteBuffer buffer, int index) {
        buffer.put(currentFrame.getData());
        ((Buffer) buffer).flip();

        codec.queueInputBuffer(index, 0, buffer.remaining(), currentFrame.getTimestamp().getEndUs(), 0);

        scheduleNext();

        currentFrame = null;
    }

    private void fetchNextFrame() {
        // A held frame is kept until it is queued, so a frame left over when no input buffer was
        // free is retried on the next loop.
        if (currentFrame == null) {
            currentFrame = currentSource.getChunk(nextIndex);
            if (currentFrame != null) {
                nextIndex = currentFrame.getIndex() + 1;
            }
        }
    }

    private void releasePending() {
        if (pendingSource != null) {
            pendingSource.reset();
            pendingSource = null;
        }
    }

    /**
     * The pending stream is reset first, then the codec is released, then the current stream is
     * reset; each step skips a null.
     */
    void release() {
        releasePending();

        if (codec != null) codec.release();

        if (currentSource != null) currentSource.reset();
    }

    void setMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    void setSurface(Surface surface) {
        this.surface = surface;
    }

    void setCodecConfig(SequenceHeader codecConfig) {
        this.codecConfig = codecConfig;
    }

    /**
     * The listener is called on its own Handler's thread; with no listener or no handler, the
     * state is only logged.
     */
    void notifyState(final PlayerState state) {
        Log.d(TAG, String.format("onVideoRenderStateChanged: state=%s", state));

        if (stateListener != null) {
            Handler handler = stateListener.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stateListener.onVideoState(state);
                    }
                });
            }
        }
    }

    void setStateListener(PlayerListener stateListener) {
        this.stateListener = stateListener;
    }

    void setSource(MediaStream source) {
        currentSource = source;
    }

    abstract void drainOutput();

    void setPendingSource(MediaStream pendingSource) {
        this.pendingSource = pendingSource;
    }

    abstract void scheduleNext();

    boolean isAdaptive() {
        return adaptivePlayback;
    }

    void initCodec() throws IOException {
        codec = MediaCodec.createDecoderByType(codecConfig.getMimeType());

        // Below API 19 the feature query is not made, so adaptivePlayback stays false.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            MediaCodecInfo ci = codec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities myCaps = ci.getCapabilitiesForType(codecConfig.getMimeType());

            adaptivePlayback = myCaps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
            Log.d(TAG, "FEATURE_AdaptivePlayback:" + adaptivePlayback);
            Log.d(TAG,
                    "FEATURE_TunneledPlayback:"
                            + myCaps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback));
            Log.d(TAG, ci.getName());
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(codecConfig.getMimeType(), codecConfig.getWidth(),
                codecConfig.getHeight());
        codecConfig.fillMediaFormat(mediaFormat);

        // Taken from maxWidth × maxHeight rather than the configured stream size.
        int maxSize =
                SequenceHeader.estimateFrameBufferSize(codecConfig.getMimeType(), maxWidth, maxHeight);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);

        Log.d(TAG, "Expect max video: " + new PlayerApi.VideoSize(maxWidth, maxHeight).toString());
        Log.d(TAG, mediaFormat.toString());

        codec.configure(mediaFormat, surface, null, 0);
        codec.start();
    }

    @Override
    public void run() {
        notifyState(PlayerState.STARTED);

        try {
            while (!isInterrupted()) {
                drainOutput();

                fetchNextFrame();
                if (currentFrame == null) {
                    // With no chunk available yet, wait 30 ms and poll again, draining output each
                    // round.
                    TimeUnit.MILLISECONDS.sleep(30);
                    continue;
                }

                // Waits up to 100000 µs (100 ms); on a negative index currentFrame is kept for the
                // next loop.
                int index = codec.dequeueInputBuffer(100000);
                if (index >= 0) {
                    ByteBuffer buffer;
                    if (android.os.Build.VERSION.SDK_INT < 21) {
                        buffer = codec.getInputBuffers()[index];
                        ((Buffer) buffer).clear();

                    } else {
                        buffer = codec.getInputBuffer(index);
                    }

                    // Unscaled end times are compared: a current frame ending at 9000 against a
                    // pending start of 6000 means the point has passed, so the pending stream is
                    // dropped.
                    if (pendingSource != null
                            && currentFrame.getTimestamp().getRawEnd() > pendingSource.getFirstTimestamp().getRawEnd()) {
                        Log.d(TAG, "Too late to switch");
                        releasePending();
                    }

                    if (pendingSource != null
                            && currentFrame.getTimestamp().getRawEnd() == pendingSource.getFirstTimestamp().getRawEnd()) {
                        // Switching at this point needs adaptive playback; otherwise the exception
                        // ends run as FAILED.
                        if (!adaptivePlayback) throw new UnsupportedOperationException();

                        Log.d(TAG,
                                "Ready to switch; pts=" + currentFrame.getTimestamp().getEndMs() + "; next pts="
                                        + pendingSource.getFirstTimestamp().getEndMs());

                        // The pending source's first chunk must carry exactly its first
                        // timestamp.
                        DataChunk newFrame = pendingSource.getChunk(0);
                        if (newFrame != null && newFrame.getTimestamp().equals(pendingSource.getFirstTimestamp())) {
                            // The old stream is reset and the new stream's codec data is parsed,
                            // so writeCodecConfig emits its parameter sets.
                            currentSource.reset();

                            codecConfig =
                                    SequenceHeader
                                            .parse(pendingSource.getMimeType(), pendingSource.getCodecData());
                            currentSource = pendingSource;
                            pendingSource = null;
                            // The old frame at the switch point is dropped, and the new source is
                            // read from index 0.
                            currentFrame = null;
                            nextIndex = 0;
                            fetchNextFrame();

                            Log.d(TAG, "Send switch keyframe; pts=" + currentFrame.getTimestamp().getEndMs());
                            // Config bytes go in first so that queueBuffer appends the new
                            // stream's first chunk after them in one input buffer.
                            writeCodecConfig(buffer);

                        } else {
                            Log.d(TAG, "Can't switch to initial frame");
                            releasePending();
                        }
                    }

                    queueBuffer(buffer, index);
                }
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            notifyState(PlayerState.FAILED);
        }

        // Reached whether the loop ended by interrupt or by a runtime exception.
        release();
    }
}
