/*
 * Buffers one media track's incoming frames in a fixed-size ring and announces when the track
 * becomes playable. The codec-specific on...Frame methods wrap each frame in a DataChunk and
 * append it through appendChunk. That step stamps a running index, records the first and last
 * timestamps and feeds the BufferMonitor. On the first usable frame, these methods set the MIME
 * type (and for some codecs the codec data) and call the RenderCallback registered for streamId.
 * Readers fetch chunks by index with getChunk, and reset clears the buffer and tells the same
 * callback; appends, reads and reset are synchronized on the instance.
 */
package com.media.player;

import android.media.MediaFormat;
import android.util.Log;

import java.util.Arrays;

class MediaStream {
    /**
     * Key under which ConnectionManager holds the RenderCallback for this stream; PlayerApi also
     * uses it as the request id when looking up options and queuing commands.
     */
    private int streamId = -1;
    /**
     * Identifies the track within its connection; PlayerApi puts it into Connection.Command and
     * ConnectionManager lookups.
     */
    private int connectionId = -1;
    private String mimeType;
    private String mimeTypeTag;
    /**
     * Counts frames since the last reset; it is pre-incremented, so the first frame gets 1 while
     * its ring index is 0.
     */
    private long frameCounter;
    private DataChunk[] frames;
    private MediaTimestamp firstTimestamp;
    private MediaTimestamp lastTimestamp;
    /**
     * Ring capacity; a chunk with index i lives in slot i % bufferSize.
     */
    private int bufferSize;
    /**
     * Number of chunks appended since the last reset, which is also the index the next chunk
     * receives.
     */
    private long writeIndex;
    /**
     * Read by PlayerApi when deciding whether a starved player can restart; reset forces it back
     * to STOP.
     */
    private BufferState state = BufferState.STOP;

    private byte[] codecData;
    /**
     * Passed to every DataChunk created here; frames arriving before setTimescale pass the default
     * 0.
     */
    private int timescale;
    private PlayerApi.TrackType trackType;
    /**
     * While false, each qualifying frame fires onFrameReady; once set, no further notifications
     * occur until reset clears it, so the callback runs once per reset.
     */
    private boolean hasKeyFrame;

    private PlayerApi.VideoSize videoSize = new PlayerApi.VideoSize(-1, -1);

    BufferMonitor bufferMonitor;

    int width;
    int height;
    int rotation;
    int bitrate;
    String url;

    enum BufferState {
        STOP,
        PLAY
    }

    BufferMonitor getBufferMonitor() {
        return bufferMonitor;
    }

    MediaTimestamp getLastTimestamp() {
        return lastTimestamp;
    }

    MediaTimestamp getFirstTimestamp() {
        return firstTimestamp;
    }

    byte[] getCodecData() {
        return codecData;
    }

    void setConnectionId(int value) {
        connectionId = value;
    }

    int getConnectionId() {
        return connectionId;
    }

    int getStreamId() {
        return streamId;
    }

    String getMimeType() {
        return mimeType;
    }

    public PlayerApi.VideoSize getVideoSize() {
        return videoSize;
    }

    BufferState getState() {
        return state;
    }

    void setState(BufferState state) {
        this.state = state;
    }

    String getMimeTypeTag() {
        return mimeTypeTag;
    }

    void setMimeTypeTag(String value) {
        mimeTypeTag = value;
    }

    void setTimescale(int value) {
        timescale = value;
    }

    void setCodecData(byte[] codecData) {
        this.codecData = codecData;
    }

    PlayerApi.TrackType getTrackType() {
        return trackType;
    }

    public void setVideoSize(PlayerApi.VideoSize videoSize) {
        this.videoSize = videoSize;
    }

    void setUrl(String value) {
        url = value;
    }

    void setStreamId(int value) {
        streamId = value;
    }

    /**
     * width is still 0 when this runs, so the capacity is the given size floored at 0.
     */
    MediaStream(int bufferSize) {
        bufferMonitor = new BufferMonitor(this);
        this.bufferSize = Math.max(bufferSize, width);
    }

    static MediaStream createVideo() {
        // Video tracks keep the last 300 chunks.
        MediaStream stream = new MediaStream(300);
        stream.trackType = PlayerApi.TrackType.VIDEO;
        return stream;
    }

    static MediaStream createAudio() {
        // Audio tracks keep the last 500 chunks.
        MediaStream stream = new MediaStream(500);
        stream.trackType = PlayerApi.TrackType.AUDIO;
        return stream;
    }

    /**
     * Builds a stream carrying only a video size; PlayerApi.attachTracks passes it to
     * NavigableSet.floor as a search key for the minimum-size track.
     */
    static MediaStream createWithSize(int x, int y) {
        MediaStream stream = new MediaStream(0);
        PlayerApi.VideoSize videoSize = new PlayerApi.VideoSize(x, y);
        stream.setVideoSize(videoSize);
        return stream;
    }

    /**
     * Returns null for indices not yet written, including everything after a reset. Older indices
     * are not checked: with bufferSize 300 and writeIndex 305, index 2 maps to slot 2, which now
     * holds chunk 302.
     */
    synchronized DataChunk getChunk(long index) {
        if (index >= writeIndex) {
            return null;
        } else {
            return frames[(int) (index % bufferSize)];
        }
    }

    /**
     * Audio has no key frames, so the first MP3 frame, even one arriving before metadata, marks
     * the stream ready.
     */
    synchronized void onMp3Frame(long dts, int cts, byte[] frame) {
        DataChunk data = DataChunk.create(++frameCounter, frame, dts, 0, timescale);
        appendChunk(data);
        if (!hasKeyFrame) {
            // could receive data before meta
            hasKeyFrame = true;
            mimeType = MediaFormat.MIMETYPE_AUDIO_MPEG;
            // Codec data is the first four bytes of the first frame; a shorter frame is padded
            // with zeros.
            byte[] dest = Arrays.copyOfRange(frame, 0, 4);
            setCodecData(dest);
            RenderCallback listener = ConnectionManager.instance.getListener(getStreamId());
            if (listener != null) {
                listener.onFrameReady(this);
            }
        }
    }

    /**
     * Like onMp3Frame, but only the MIME type is set here; codec data is left to setCodecData.
     */
    synchronized void onAacFrame(long dts, int cts, byte[] frame) {
        DataChunk data = DataChunk.create(++frameCounter, frame, dts, 0, timescale);
        appendChunk(data);
        if (!hasKeyFrame) {
            // could receive data before meta
            hasKeyFrame = true;
            mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
            RenderCallback listener = ConnectionManager.instance.getListener(getStreamId());
            if (listener != null) {
                listener.onFrameReady(this);
            }
        }
    }

    /**
     * Frames before the first sync point are still buffered, but readiness is signalled only at
     * the first sync point.
     */
    synchronized void onAvcFrame(long dts, int cts, byte[] frame, boolean syncPoint) {
        DataChunk data = DataChunk.createH26x(++frameCounter, frame, dts, cts, timescale, syncPoint);
        appendChunk(data);
        if (!hasKeyFrame && syncPoint) {
            hasKeyFrame = true;
            mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
            RenderCallback listener = ConnectionManager.instance.getListener(getStreamId());
            if (listener != null) {
                listener.onFrameReady(this);
            }
        }
    }

    /**
     * Same flow as onAvcFrame with the HEVC MIME type.
     */
    synchronized void onHevcFrame(long dts, int cts, byte[] frame, boolean syncPoint) {
        DataChunk data = DataChunk.createH26x(++frameCounter, frame, dts, cts, timescale, syncPoint);
        appendChunk(data);
        if (!hasKeyFrame && syncPoint) {
            hasKeyFrame = true;
            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
            RenderCallback listener = ConnectionManager.instance.getListener(getStreamId());
            if (listener != null) {
                listener.onFrameReady(this);
            }
        }
    }

    /**
     * For VP8 the first key frame's own bytes become the codec data.
     */
    synchronized void onVp8Frame(long dts, int cts, byte[] frame, boolean isKey) {
        DataChunk data = DataChunk.create(++frameCounter, frame, dts, cts, timescale, isKey);
        appendChunk(data);
        if (!hasKeyFrame && isKey) {
            hasKeyFrame = true;
            codecData = frame;
            mimeType = MediaFormat.MIMETYPE_VIDEO_VP8;
            RenderCallback listener = ConnectionManager.instance.getListener(getStreamId());
            if (listener != null) {
                listener.onFrameReady(this);
            }
        }
    }

    /**
     * Same flow as onVp8Frame with the VP9 MIME type.
     */
    synchronized void onVp9Frame(long dts, int cts, byte[] frame, boolean isKey) {
        DataChunk data = DataChunk.create(++frameCounter, frame, dts, cts, timescale, isKey);
        appendChunk(data);
        if (!hasKeyFrame && isKey) {
            hasKeyFrame = true;
            codecData = frame;
            mimeType = MediaFormat.MIMETYPE_VIDEO_VP9;
            RenderCallback listener = ConnectionManager.instance.getListener(getStreamId());
            if (listener != null) {
                listener.onFrameReady(this);
            }
        }
    }

    /**
     * firstTimestamp stays at the first chunk since the last reset while lastTimestamp follows
     * every chunk. The slot array is allocated on first use, which also covers the first append
     * after reset. Returns the new chunk count.
     */
    private synchronized long appendChunk(DataChunk chunk) {
        if (chunk == null) {
            throw new IllegalArgumentException();
        }

        if (firstTimestamp == null) {
            firstTimestamp = chunk.getTimestamp();
        }
        lastTimestamp = chunk.getTimestamp();
        chunk.setIndex(writeIndex);
        if (frames == null) {
            frames = new DataChunk[bufferSize];
        }
        // The monitor sees the chunk after its index is stamped and before it is stored in the
        // ring.
        getBufferMonitor().onChunk(chunk);
        // ring buffer of the last bufferSize chunks
        frames[(int) (writeIndex % bufferSize)] = chunk;
        // Example with bufferSize 300: the chunk given index 300 overwrites slot 0, and writeIndex
        // becomes 301.
        return ++writeIndex;
    }

    /**
     * Delay is reported for video and for streams whose MIME type is not yet known; audio chunks
     * are ignored.
     */
    void enqueue(DataChunk chunk) {
        if (mimeType == null || !mimeType.startsWith("audio")) { // Video
            bufferMonitor.notifyDelay(chunk);
        }
    }

    /**
     * Marks the monitor's position as -1 and hands the stream and connection ids to
     * ConnectionManager's pending list.
     */
    void cancel() {
        Log.d("StreamBuffer", "cancel " + getTrackType() + " " + getMimeTypeTag());
        bufferMonitor.lastPosition = -1;
        ConnectionManager.instance.addPendingId(getStreamId(), getConnectionId());
    }

    synchronized void reset() {
        // State goes to STOP before the listener is told, so PlayerApi's starvation check sees
        // this track as stopped. lastTimestamp and the buffer monitor are not cleared.
        setState(BufferState.STOP);
        width = 0;
        height = 0;
        rotation = -1;
        // Clearing this lets the next qualifying frame fire onFrameReady again.
        hasKeyFrame = false;
        mimeType = null;
        firstTimestamp = null;
        // Indices restart at 0, so getChunk returns null for every index until new data arrives.
        writeIndex = 0;
        frameCounter = 0;
        codecData = null;
        frames = null;

        RenderCallback listener = ConnectionManager.instance.getListener(getStreamId());
        if (listener != null) {
            listener.onStreamReset(this);
        }
    }
}
