/*
 * Watches the chunks that arrive for one stream. It counts bytes, measures how long a requested
 * buffering window takes to fill, and reports how far each chunk lags behind the newest buffered
 * data. reset arms a measurement. The next onChunk call records where it starts, and a later call
 * ends it once the target span is reached. notifyDelay classifies each chunk's delay and tells the
 * stream's registered RenderCallback.
 */
package com.media.player;

class BufferMonitor {
    private MediaStream stream;
    private long offsetMs;
    BufferState state;

    BufferMonitor(MediaStream stream) {
        this.state = BufferState.NONE;
        this.lastPosition = -1;
        this.stream = stream;
    }

    void setOffsetMs(long offsetMs) {
        this.offsetMs = offsetMs;
    }

    void onChunk(DataChunk chunk) {
        totalBytes += chunk.getData().length;

        // The chunk that starts the window also reaches the IN_PROGRESS check in the same call. A
        // target of 100 ms or less therefore finishes on that first chunk, with targetMs set to 0.
        if (state == BufferState.SHOULD_START) {
            startMs = chunk.getTimestamp().getTimestampMs();
            startNanos = System.nanoTime();
            state = BufferState.IN_PROGRESS;
        }
        if (state == BufferState.IN_PROGRESS) {
            progressBytes += chunk.getData().length;
            // Allows 100 ms of slack. For example, with reset(2000) and a start at 10000, a chunk
            // at 11950 gives 12050 >= 12000, so the window is done and targetMs becomes the
            // measured 1950.
            if (chunk.getTimestamp().getTimestampMs() + 100 >= startMs + targetMs) {
                targetMs = chunk.getTimestamp().getTimestampMs() - startMs;
                endNanos = System.nanoTime();
                state = BufferState.DONE;
            }
        }
    }

    boolean isIdle() {
        return state == BufferState.NONE || state == BufferState.DONE;
    }

    /**
     * Reset buffer state and start background buffering in future
     *
     * @param targetMs buffer target
     */
    void reset(long targetMs) {
        this.progressBytes = 0;
        this.startMs = 0;
        this.targetMs = targetMs;
        startNanos = 0;
        endNanos = 0;
        state = BufferState.SHOULD_START;
    }

    enum BufferState {
        NONE,           // normal operation mode
        SHOULD_START,   // Go to buffering state in future
        IN_PROGRESS,    // buffering in progress
        DONE            // buffering done
    }

    long startMs;
    long targetMs;
    long delayMs;
    long lastPosition;
    long startNanos;
    long endNanos;
    long bufferedBytes;
    long progressBytes;
    long totalBytes;

    /**
     * Delay is offsetMs plus the newest buffered timestamp minus this chunk's timestamp. Below 200
     * ms the callback is onFrameScheduled, from 200 to 499 ms it is onFrameQueued, and from 500 ms
     * up nothing is reported. For example, 50 + (10300 - 10100) = 250 is reported as queued.
     */
    void notifyDelay(DataChunk chunk) {
        this.bufferedBytes += chunk.getData().length;
        this.delayMs = offsetMs + (stream.getLastTimestamp().getTimestampMs() - chunk.getTimestamp().getTimestampMs());

        if (delayMs < 200) {
            RenderCallback listener = ConnectionManager.instance.getListener(stream.getStreamId());
            if (listener != null) {
                listener.onFrameScheduled(stream, delayMs);
            }
        } else if (delayMs < 500) {
            RenderCallback listener = ConnectionManager.instance.getListener(stream.getStreamId());
            if (listener != null) {
                listener.onFrameQueued(stream, delayMs);
            }
        }
    }
}
