package com.media.player;

/**
 * Per-stream frame notifications; endMs values are milliseconds.
 */
interface RenderCallback {

    void onFrameReady(MediaStream stream);

    void onFrameDropped(MediaStream stream);

    void onFrameScheduled(MediaStream stream, long endMs);

    void onFrameQueued(MediaStream stream, long endMs);

    void onBufferReleased(int numBuffers);
}
