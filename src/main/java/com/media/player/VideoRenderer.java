/*
 * Decoder thread whose output side only collects frames. drainOutput turns each ready non-config
 * output buffer into a Sample holding its output index and ms time, then adds it to the queue from
 * setFrameQueue; that queue must be set before the thread runs. releaseFrame hands a Sample's
 * buffer back to the codec, rendering it to the surface when scheduled is true, and records its
 * time. scheduleNext uses that time to set the source's buffer offset before enqueueing the chunk
 * just fed.
 */
package com.media.player;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.Queue;

class VideoRenderer extends VideoRendererBase {

    private static final String TAG = "VideoRenderer";

    private Queue<Sample> frameQueue;

    private MediaTimestamp lastTimestamp = new MediaTimestamp();

    @Override
    void release() {
        super.release();

        if (frameQueue != null) frameQueue.clear();
    }

    void releaseFrame(Sample frameInfo, boolean scheduled) {
        codec.releaseOutputBuffer(frameInfo.outputIndex, scheduled);

        lastTimestamp = new MediaTimestamp(frameInfo.presentationTimeMs);
    }

    void setFrameQueue(Queue<Sample> frameQueue) {
        this.frameQueue = frameQueue;
    }

    @Override
    void drainOutput() {
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
                MediaFormat newFormat = codec.getOutputFormat();
                android.util.Log.d(TAG, newFormat.toString());

            } else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    Sample frameInfo = new Sample();
                    frameInfo.outputIndex = index;
                    // Microseconds are truncated to ms, so 33366 µs becomes 33.
                    frameInfo.presentationTimeMs = bufferInfo.presentationTimeUs / 1000;

                    frameQueue.add(frameInfo);
                }

            } else {
                break;
            }
        }
    }

    @Override
    void scheduleNext() {
        MediaTimestamp currentTs = new MediaTimestamp(currentFrame.getTimestamp().getEndMs());

        long delay = 0;
        // lastTimestamp starts at 0, so the offset is 0 until a frame has been released; a frame
        // released at 1000 and a current end of 1040 give 40.
        if (lastTimestamp.getStartMs() > 0) {
            delay = currentTs.getStartMs() - lastTimestamp.getStartMs();
        }

        currentSource.getBufferMonitor().setOffsetMs(delay);
        currentSource.enqueue(currentFrame);
    }
}
