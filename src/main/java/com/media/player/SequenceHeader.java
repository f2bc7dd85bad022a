package com.media.player;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A stream's decoder configuration, parsed from its codec data: the AVC decoder configuration
 * record (SPS and PPS, and the picture size read from the SPS), the AAC AudioSpecificConfig, or
 * the first MPEG audio frame header. Also holds the MPEG audio and AAC tables that the Icecast
 * parser reads frame headers with.
 */
class SequenceHeader {

    static final byte[] NAL_START_CODE = {0, 0, 0, 1};

    /**
     * AAC sampling frequency index to Hz; indices 13 to 15 have no entry.
     */
    static final Map<Integer, Integer> aacFrequencies;

    static {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < rates.length; i++) {
            map.put(i, rates[i]);
        }
        aacFrequencies = Collections.unmodifiableMap(map);
    }

    /**
     * [version][sample rate index] in Hz. Version is the 2-bit header field: 0 MPEG 2.5,
     * 1 reserved, 2 MPEG 2, 3 MPEG 1.
     */
    static final int[][] mpegSampleRates = {
            {11025, 12000, 8000},
            {0, 0, 0},
            {22050, 24000, 16000},
            {44100, 48000, 32000},
    };

    /**
     * [bitrate index][column] in kbit/s. Columns: MPEG 1 layer I, II, III, then MPEG 2/2.5
     * layer I, and layers II and III.
     */
    static final int[][] mpegBitRates = {
            {0, 0, 0, 0, 0},
            {32, 32, 32, 32, 8},
            {64, 48, 40, 48, 16},
            {96, 56, 48, 56, 24},
            {128, 64, 56, 64, 32},
            {160, 80, 64, 80, 40},
            {192, 96, 80, 96, 48},
            {224, 112, 96, 112, 56},
            {256, 128, 112, 128, 64},
            {288, 160, 128, 144, 80},
            {320, 192, 160, 160, 96},
            {352, 224, 192, 176, 112},
            {384, 256, 224, 192, 128},
            {416, 320, 256, 224, 144},
            {448, 384, 320, 256, 160},
            {0, 0, 0, 0, 0},
    };

    /**
     * [version][layer], layer 1 to 3.
     */
    static final int[][] mpegSamplesPerFrame = {
            {0, 384, 1152, 576},
            {0, 0, 0, 0},
            {0, 384, 1152, 576},
            {0, 384, 1152, 1152},
    };

    private final String mimeType;

    private byte[] config;

    private byte[] sps;

    private byte[] pps;

    private int width;

    private int height;

    private int sampleRate;

    private int channelCount;

    private SequenceHeader(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Returns null when the mime type is not AVC, AAC or MPEG audio, or the data does not parse.
     */
    static SequenceHeader parse(String mimeType, byte[] data) {
        if (mimeType == null || data == null) {
            return null;
        }
        SequenceHeader header = new SequenceHeader(mimeType);
        try {
            if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                return header.parseAvc(data) ? header : null;
            } else if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                return header.parseAac(data) ? header : null;
            } else if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_MPEG)) {
                return header.parseMpegAudio(data) ? header : null;
            }
        } catch (BitReader.ReadException | IndexOutOfBoundsException e) {
            return null;
        }
        return null;
    }

    /**
     * AVCDecoderConfigurationRecord: version, profile, compatibility, level, length size, then
     * the SPS count (low 5 bits) and each SPS behind a 16-bit length, then the PPS count and each
     * PPS. The first SPS and PPS are kept.
     */
    private boolean parseAvc(byte[] data) {
        if (data.length < 7 || data[0] != 1) {
            return false;
        }
        int pos = 5;
        int spsCount = data[pos++] & 0x1F;
        for (int i = 0; i < spsCount; i++) {
            int size = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            if (sps == null) {
                sps = copy(data, pos + 2, size);
            }
            pos += 2 + size;
        }
        int ppsCount = data[pos++] & 0xFF;
        for (int i = 0; i < ppsCount; i++) {
            int size = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            if (pps == null) {
                pps = copy(data, pos + 2, size);
            }
            pos += 2 + size;
        }
        if (sps == null || pps == null) {
            return false;
        }
        SpsInfo info = SpsInfo.parse(sps, sps.length);
        if (info == null) {
            return false;
        }
        width = info.width;
        height = info.height;
        return true;
    }

    /**
     * AudioSpecificConfig: 5-bit object type (31 escapes to 6 more bits), 4-bit frequency index
     * (15 is followed by a 24-bit rate in Hz), 4-bit channel configuration.
     */
    private boolean parseAac(byte[] data) throws BitReader.ReadException {
        BitReader reader = new BitReader(data, data.length);
        if (reader.readBits(5) == 31) {
            reader.skipBits(6);
        }
        int frequencyIndex = reader.readBits(4);
        if (frequencyIndex == 15) {
            sampleRate = reader.readBits(24);
        } else if (aacFrequencies.containsKey(frequencyIndex)) {
            sampleRate = aacFrequencies.get(frequencyIndex);
        } else {
            return false;
        }
        int channelConfig = reader.readBits(4);
        channelCount = (channelConfig == 7) ? 8 : channelConfig;
        config = data;
        return sampleRate > 0 && channelCount > 0;
    }

    /**
     * MPEG audio frame header: 11 sync bits, version (2), layer (2), protection (1), bitrate
     * index (4), sample rate index (2), padding, private, then channel mode (2, 3 is mono).
     */
    private boolean parseMpegAudio(byte[] data) {
        if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xE0) != 0xE0) {
            return false;
        }
        int version = (data[1] >> 3) & 0x03;
        int sampleRateIndex = (data[2] >> 2) & 0x03;
        if (version == 1 || sampleRateIndex == 3) {
            return false;
        }
        sampleRate = mpegSampleRates[version][sampleRateIndex];
        channelCount = (((data[3] >> 6) & 0x03) == 3) ? 1 : 2;
        return true;
    }

    private static byte[] copy(byte[] data, int offset, int size) {
        if (offset + size > data.length) {
            throw new IndexOutOfBoundsException();
        }
        byte[] result = new byte[size];
        System.arraycopy(data, offset, result, 0, size);
        return result;
    }

    private static ByteBuffer withStartCode(byte[] nal) {
        ByteBuffer buffer = ByteBuffer.allocate(NAL_START_CODE.length + nal.length);
        buffer.put(NAL_START_CODE);
        buffer.put(nal);
        buffer.flip();
        return buffer;
    }

    /**
     * Bytes for one coded frame at most: half of an uncompressed 4:2:0 frame, and no less than
     * 64 KiB.
     */
    static int estimateFrameBufferSize(String mimeType, int width, int height) {
        return Math.max(width * height * 3 / 4, 64 * 1024);
    }

    /**
     * Adds the codec-specific data: SPS and PPS behind start codes for AVC, the
     * AudioSpecificConfig for AAC. MPEG audio needs none.
     */
    void fillMediaFormat(MediaFormat format) {
        if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            format.setByteBuffer("csd-0", withStartCode(sps));
            format.setByteBuffer("csd-1", withStartCode(pps));
        } else if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        }
    }

    String getMimeType() {
        return mimeType;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getSps() {
        return sps;
    }

    byte[] getPps() {
        return pps;
    }

    int getSampleRate() {
        return sampleRate;
    }

    int getChannelCount() {
        return channelCount;
    }
}
