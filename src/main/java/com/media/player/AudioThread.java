package com.media.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Feeds a stream's audio chunks into the decoder; the subclass's render() moves decoded audio
 * into the AudioTrack. State changes go to the listener on its handler: INITIALIZED once a track
 * exists, STARTED once the track's buffer is full, FAILED on a codec or track error.
 */
abstract class AudioThread extends Thread {

    private static final String TAG = "AudioThread";

    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    MediaCodec codec;

    AudioTrack audioTrack;

    PlayerState state = PlayerState.READY;

    private PlayerListener stateListener;

    private MediaStream source;

    private SequenceHeader codecConfig;

    /**
     * Media time, in ms, of the first video frame; earlier audio is skipped so that the track's
     * position 0 plays at that time. -1 when there is no video.
     */
    private long firstSampleTime = -1L;

    private int bufferMs = 1000;

    private long nextIndex;

    private String errorMessage = "";

    abstract void render() throws InterruptedException;

    void setStateListener(PlayerListener stateListener) {
        this.stateListener = stateListener;
    }

    void setSource(MediaStream source) {
        this.source = source;
    }

    void setCodecConfig(SequenceHeader codecConfig) {
        this.codecConfig = codecConfig;
    }

    void setFirstSampleTime(long firstSampleTime) {
        this.firstSampleTime = firstSampleTime;
    }

    /**
     * The track buffers this much audio before it is reported STARTED.
     */
    void setBufferMs(int bufferMs) {
        this.bufferMs = bufferMs;
    }

    AudioTrack getAudioTrack() {
        return audioTrack;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    void setState(final PlayerState state) {
        Log.d(TAG, String.format("onAudioState: state=%s", state));
        this.state = state;
        if (stateListener != null) {
            Handler handler = stateListener.getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stateListener.onAudioState(state);
                    }
                });
            }
        }
    }

    /**
     * codecConfig must be set first.
     */
    void initCodec() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(codecConfig.getMimeType(), codecConfig.getSampleRate(),
                codecConfig.getChannelCount());
        codecConfig.fillMediaFormat(format);
        Log.d(TAG, format.toString());

        codec = MediaCodec.createDecoderByType(codecConfig.getMimeType());
        codec.configure(format, null, null, 0);
        codec.start();
    }

    /**
     * A 16-bit PCM stream track for the decoder's output format, holding bufferMs of audio (at
     * least the device minimum); null if the device refuses it.
     */
    AudioTrack createAudioTrack(MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int size = Math.max(minSize, (int) ((long) sampleRate * channels * 2 * bufferMs / 1000));
        try {
            return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    size, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            errorMessage = "Can't create audio track: " + e.getMessage();
            return null;
        }
    }

    /**
     * Queues the next chunk of the source; false when there is none or no input buffer is free.
     */
    private boolean queueInput() {
        DataChunk chunk = source.getChunk(nextIndex);
        if (chunk == null) {
            return false;
        }
        if (chunk.getTimestamp().getEndMs() < firstSampleTime) {
            nextIndex = chunk.getIndex() + 1;
            return true;
        }
        int index = codec.dequeueInputBuffer(10000);
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer;
        if (android.os.Build.VERSION.SDK_INT < 21) {
            buffer = codec.getInputBuffers()[index];
            ((Buffer) buffer).clear();
        } else {
            buffer = codec.getInputBuffer(index);
        }
        buffer.put(chunk.getData());
        codec.queueInputBuffer(index, 0, chunk.getData().length, chunk.getTimestamp().getEndUs(), 0);
        nextIndex = chunk.getIndex() + 1;
        return true;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted() && state != PlayerState.FAILED) {
                render();
                if (!queueInput()) {
                    TimeUnit.MILLISECONDS.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            errorMessage = String.valueOf(e.getMessage());
            setState(PlayerState.FAILED);
        }
        release();
    }

    private void release() {
        try {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "codec release: " + e);
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
    }
}
