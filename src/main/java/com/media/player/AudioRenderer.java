/*
 * Drains decoded audio from the inherited codec into an AudioTrack, one pass per render call. A
 * format change rebuilds the track and reports INITIALIZED or FAILED. A data buffer that the track
 * takes only in part is kept by its index and finished on later iterations before another buffer
 * is dequeued, so buffers reach the track in decode order.
 */
package com.media.player;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

@TargetApi(16)
class AudioRenderer extends AudioThread {

    private static final String TAG = "AudioRenderer";

    /**
     * Taken from the latest output format; getPositionMs treats it as frames per second.
     */
    private int sampleRate;

    long getPositionMs() {
        if (audioTrack == null) return -1;

        // The head position counts frames, so frames × 1000 / rate gives ms: 22050 frames at 44100
        // Hz yields 500.
        return audioTrack.getPlaybackHeadPosition() * 1000L / sampleRate;
    }

    @Override
    void render() throws InterruptedException {
        byte[] buf = null;
        int bufOffset = 0;
        int bufLen = 0;

        int index = -1;

        while (true) {
            // finish writing the remainder of a partially written output buffer
            if (index >= 0 && bufLen > 0) {
                // Pausing 30 ms lets the track drain before the remainder is offered again.
                TimeUnit.MILLISECONDS.sleep(30);
                int rc = audioTrack.write(buf, bufOffset, bufLen);
                if (rc < 0) rc = bufLen; // an error code drops the remainder

                bufOffset += rc;
                bufLen -= rc;

                // Only a fully written buffer goes back to the codec, after which control falls
                // through to dequeue the next one; a buffer still partly unwritten loops back to
                // retry.
                if (bufLen == 0) {
                    codec.releaseOutputBuffer(index, false);

                } else {
                    continue;
                }
            }

            index = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
                MediaFormat newFormat = codec.getOutputFormat();
                android.util.Log.d(TAG, newFormat.toString());

                sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                audioTrack = createAudioTrack(newFormat);
                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    setState(PlayerState.INITIALIZED);
                    continue;
                } else {
                    setState(PlayerState.FAILED);
                }

            } else if (index >= 0) {
                ByteBuffer buffer;
                if (android.os.Build.VERSION.SDK_INT < 21) {
                    buffer = codec.getOutputBuffers()[index];

                } else {
                    buffer = codec.getOutputBuffer(index);
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    buf = new byte[buffer.remaining()];
                    buffer.get(buf);

                    int rc = audioTrack.write(buf, bufferInfo.offset, bufferInfo.size);

                    // An error code drops the buffer, as the track takes none of it.
                    if (bufferInfo.size == rc || rc < 0) {
                        codec.releaseOutputBuffer(index, false);
                        index = -1;

                    } else {
                        // A short write keeps the unwritten span for the retry branch.
                        bufOffset = bufferInfo.offset + rc;
                        bufLen = bufferInfo.size - rc;

                        // STARTED is set only here, on a short write, and only when the state is
                        // not already STARTED.
                        if (state != PlayerState.STARTED) setState(PlayerState.STARTED);
                    }

                    continue;
                }
            }

            // Every other case ends the pass: no output ready, a track that failed to initialize,
            // or a codec-config buffer.
            break;
        }
    }
}
