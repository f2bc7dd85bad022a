package com.media.player;

/**
 * Per-stream frame notifications; delayMs values are milliseconds.
 */
interface RenderCallback {

    void onFrameReady(MediaStream stream);

    void onStreamReset(MediaStream stream);

    void onFrameScheduled(MediaStream stream, long delayMs);

    void onFrameQueued(MediaStream stream, long delayMs);

    void onStreamsAvailable(int requestId);
}
