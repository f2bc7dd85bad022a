package com.media.player;

/**
 * One media frame in a stream's ring buffer. Its timestamp starts at the decode time and spans the
 * composition offset, so the end is the presentation time.
 */
class DataChunk {

    private final long sequence;

    private final byte[] data;

    private final MediaTimestamp timestamp;

    private final boolean keyFrame;

    private long index;

    private DataChunk(long sequence, byte[] data, MediaTimestamp timestamp, boolean keyFrame) {
        this.sequence = sequence;
        this.data = data;
        this.timestamp = timestamp;
        this.keyFrame = keyFrame;
    }

    /**
     * Audio frames: every frame decodes on its own.
     */
    static DataChunk create(long sequence, byte[] data, long dts, int cts, int timescale) {
        return create(sequence, data, dts, cts, timescale, true);
    }

    static DataChunk create(long sequence, byte[] data, long dts, int cts, int timescale, boolean keyFrame) {
        return new DataChunk(sequence, data, new MediaTimestamp(dts, cts, timescale), keyFrame);
    }

    /**
     * H.264/H.265 frames arrive as NAL units behind 4-byte big-endian lengths; the decoder takes
     * them behind 00 00 00 01 start codes, so each length is overwritten in place.
     */
    static DataChunk createH26x(long sequence, byte[] data, long dts, int cts, int timescale, boolean keyFrame) {
        int pos = 0;
        while (pos + 4 <= data.length) {
            int size = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                    | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            if (size < 0 || size > data.length - pos - 4) {
                break;
            }
            System.arraycopy(SequenceHeader.NAL_START_CODE, 0, data, pos, 4);
            pos += 4 + size;
        }
        return create(sequence, data, dts, cts, timescale, keyFrame);
    }

    byte[] getData() {
        return data;
    }

    MediaTimestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Position in the stream's ring buffer, counted from 0; the renderers ask for the next chunk
     * with getIndex() + 1.
     */
    long getIndex() {
        return index;
    }

    void setIndex(long index) {
        this.index = index;
    }
}
