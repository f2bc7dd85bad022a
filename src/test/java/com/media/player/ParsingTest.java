package com.media.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wire formats playback rests on: AMF0, RTMP chunk headers, the SPS size, MPEG audio, ICY and ADTS headers. */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    static byte[] hex(String text) {
        text = text.replaceAll("\\s", "");
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** An AMF0 object key (or, with the 02 marker, a string) in hex. */
    static String key(String text) {
        StringBuilder out = new StringBuilder(String.format(" %04x", text.length()));
        for (byte b : text.getBytes(StandardCharsets.US_ASCII))
            out.append(String.format("%02x", b));
        return out.append(' ').toString();
    }

    static String str(String text) {
        return " 02" + key(text);
    }

    static RtmpConnection rtmp(String... reads) throws Exception {
        RtmpConnection connection = new RtmpConnection(new ConnectionConfig("rtmp://127.0.0.1:1/app/stream"));
        connection.createChannel(1);
        for (String read : reads)
            connection.handleInput(ByteBuffer.wrap(hex(read)));
        return connection;
    }

    /** Each chunk of the stream as "dts:data". */
    static List<String> chunks(MediaStream stream) {
        List<String> result = new ArrayList<>();
        for (DataChunk chunk; (chunk = stream.getChunk(result.size())) != null; ) {
            StringBuilder data = new StringBuilder();
            for (byte b : chunk.getData())
                data.append(String.format("%02x", b));
            result.add(chunk.getTimestamp().getTimestampMs() + ":" + data);
        }
        return result;
    }

    @Test
    public void amf0() throws Exception {
        ByteBuffer values = ByteBuffer.wrap(hex(str("ab") + "08 00000002" + key("n") + "00 3ff8000000000000" + key("o") + "03"
                + key("d") + "0b 0000000000000000 0000" + key("l") + "0c 00000001 7a 000009 000009"
                + "0a 00000002 05 01 01" + "02 0005 61"));
        assertEquals("ab", AmfReader.readString(values, 0));
        assertEquals(1.5, AmfReader.readNumber(values, 13), 0);
        assertEquals(50, AmfReader.skipValue(values, 5, 0, 0));
        assertEquals(8, AmfReader.skipValue(values, 55, 0, 0));
        try {
            AmfReader.readString(values, 63);
            fail("string past the end");
        } catch (AmfReader.AmfParseException expected) {
        }

        // onMetaData as an ECMA array: the video stream takes its size from it
        RtmpConnection connection = rtmp("05 000000 000075 12 01000000" + str("onMetaData") + "08 00000006"
                + key("width") + "00 4074000000000000" + key("stereo") + "01 01" + key("encoder") + str("xyz")
                + key("tags") + "0a 00000001" + str("a") + key("height") + "00 406e000000000000"
                + key("videocodecid") + "00 401c000000000000 000009");
        assertEquals(new PlayerApi.VideoSize(320, 240), connection.primaryStream.getVideoSize());
        assertEquals(RtmpConnection.State.INITIAL, connection.state);

        // _error whose description speaks of authentication fails the connection as AUTH_FAIL
        connection = rtmp("03 000000 00003f 14 00000000" + str("_error") + "00 3ff0000000000000 05 03" + key("level")
                + str("error") + key("description") + str("need auth") + "000009");
        assertEquals(PlayerApi.ErrorCode.AUTH_FAIL, connection.connectResult);
        assertEquals(RtmpConnection.State.CLOSED, connection.state);
    }

    @Test
    public void rtmpChunkHeaders() throws Exception {
        String ones = "11".repeat(127), big = "06 000000 000082 08 01000000 2f" + ones;
        RtmpConnection connection = rtmp(
                "04 0003e8 000003 08 01000000 2faabb", // fmt 0: absolute time, length, type, stream
                "44 000028 000002 08 2fcc", // fmt 1: delta, length, type
                "84 000028 2fdd", // fmt 2: delta
                "c4 2fee", // fmt 3 starting a message: the last delta again
                "00 24 001388 000002 08 01000000 2f01", // 2-byte basic header, chunk stream 100
                "01 0001 001770 000003 08 01000000 2f0303", // 3-byte basic header, chunk stream 320
                "01 0002 002328 000002 08 01000000 2f04", // chunk stream 576
                "81 0001 000064 2f0505", // back on 320, whose length still holds
                "07 ffffff 000002 08 01000000 01000000 2f09", // extended timestamp
                big.substring(0, 61), big.substring(61) + "c6 2222", // 128-byte chunks, split between reads
                "02 000000 000004 01 00000000 00001000"); // set chunk size
        assertEquals(Arrays.asList("1000:aabb", "1040:cc", "1080:dd", "1120:ee", "5000:01", "6000:0303", "9000:04",
                "6100:0505", "16777216:09", "0:" + ones + "2222"), chunks(connection.secondaryStream));
        assertEquals(4096, connection.getChunkSize());

        // with a 16-byte window each acknowledgement carries all bytes received so far
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        connection = new RtmpConnection(new ConnectionConfig("rtmp://127.0.0.1:1/app/stream")) {
            @Override
            void write(byte[] data, int offset, int length) {
                sent.write(data, offset, length);
            }
        };
        connection.handleInput(ByteBuffer.wrap(hex("02 000000 000004 05 00000000 00000010")));
        connection.handleInput(ByteBuffer.wrap(hex("04 000000 000005 08 00000000 2faabbccdd")));
        assertArrayEquals(hex("02 000000 000004 03 00000000 00000010 02 000000 000004 03 00000000 00000021"), sent.toByteArray());
    }

    @Test
    public void videoTimestamps() throws Exception {
        // a B-frame's composition offset of -100 ms: shown before its decode time
        RtmpConnection connection = rtmp("05 0003e8 00002d 09 01000000 1700000000 014d401effe10018674d401eeca05a126c0440000003"
                + "004000000c87c50a658001000568fba3cb20", "05 0003e8 00000a 09 01000000 1701ffff9c 00000001 65");
        MediaTimestamp time = connection.primaryStream.getChunk(0).getTimestamp();
        assertEquals(Arrays.asList(1000L, 900L), Arrays.asList(time.getTimestampMs(), time.getPtsMs()));
        // equal timestamps are one set member
        assertEquals(1, new HashSet<>(Arrays.asList(time, new MediaTimestamp(1000, -100, 1000))).size());
    }

    @Test
    public void spsSize() {
        SequenceHeader high = SequenceHeader.parse("video/avc", hex("01640028ffe1001b67640028acd940780227e5c04400000300"
                + "0400000300c83c60c65801000668ebe3cb22c0fdf8f800"));
        assertEquals(1920, high.getWidth());
        assertEquals(1080, high.getHeight());
        SequenceHeader interlaced = SequenceHeader.parse("video/avc", hex("014d401effe10018674d401eeca05a126c0440000003"
                + "004000000c87c50a658001000568fba3cb20"));
        assertEquals(720, interlaced.getWidth());
        assertEquals(576, interlaced.getHeight());
        assertNull(SequenceHeader.parse("video/avc", hex("014d401effe10006674d401eeca0 01 0005 68fba3cb20"))); // SPS cut short
        byte[] hevc = hex("42010101600000030090000003000003005da003c0801107cb"); // Main, 1920x1080 cropped from 1088
        HevcSpsInfo hevcSize = HevcSpsInfo.parse(hevc, hevc.length);
        assertEquals(Arrays.asList(1920, 1080), Arrays.asList(hevcSize.width, hevcSize.height));
    }

    /** An Icecast connection that has had its 200 answer with this header, then these reads. */
    static MediaStream icecast(String header, byte[] body) throws Exception {
        IcecastConnection connection = new IcecastConnection(new ConnectionConfig("http://127.0.0.1:1/stream"));
        Field state = IcecastConnection.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(connection, Enum.valueOf((Class) state.getType(), "GET_URL"));
        connection.onReceive(ByteBuffer.wrap(("HTTP/1.0 200 OK\r\n" + header + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII)));
        connection.onReceive(ByteBuffer.wrap(body));
        return connection.getStreams().iterator().next();
    }

    static byte[] frames(String... headersAndLengths) {
        ByteBuffer out = ByteBuffer.allocate(4096);
        for (int i = 0; i < headersAndLengths.length; i += 2) {
            out.put(hex(headersAndLengths[i]));
            out.position(out.position() + Integer.parseInt(headersAndLengths[i + 1]));
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    static List<String> sizes(MediaStream stream) {
        List<String> result = new ArrayList<>();
        for (DataChunk chunk; (chunk = stream.getChunk(result.size())) != null; )
            result.add(chunk.getTimestamp().getTimestampMs() + ":" + chunk.getData().length);
        return result;
    }

    @Test
    public void mpegAudioHeaders() throws Exception {
        // a false sync with the reserved layer code 00 whose length points at the next header, then
        // MPEG-1 layer III 128 kbit/s 44.1 kHz, with and without padding; layer I; layer II; MPEG-2 layer III
        MediaStream stream = icecast("Content-Type: audio/mpeg", frames("001122", "0", "fff99000", "466", "fffb9000", "413", "fffb9200", "414",
                "ffff9000", "308", "fffd9000", "518", "fff39000", "257", "fffb9000", "8"));
        assertEquals(Arrays.asList("0:417", "26:418", "52:312", "78:522", "208:261"), sizes(stream));
        SequenceHeader mpeg1 = SequenceHeader.parse("audio/mpeg", hex("fffb9000"));
        SequenceHeader mpeg25 = SequenceHeader.parse("audio/mpeg", hex("ffe390c0"));
        assertEquals(Arrays.asList(44100, 2, 11025, 1), Arrays.asList(mpeg1.getSampleRate(), mpeg1.getChannelCount(),
                mpeg25.getSampleRate(), mpeg25.getChannelCount()));
        assertNull(SequenceHeader.parse("audio/mpeg", hex("ffeb9000"))); // reserved version
    }

    @Test
    public void icyStatusLine() throws Exception {
        HttpResponseParser parser = new HttpResponseParser();
        byte[] answer = "ICY 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 8192\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals(answer.length, parser.consume(answer, answer.length));
        assertEquals(Arrays.asList(true, 200, "OK", "audio/mpeg", 8192), Arrays.asList(parser.isComplete(),
                parser.getStatusCode(), parser.getStatusText(), parser.getContentType(), parser.getIcyMetaInt()));
        // an answer without Content-Type gives a stream but no frames
        assertEquals(Arrays.asList(), sizes(icecast("icy-name: x", frames("fffb9000", "413", "fffb9000", "413", "fffb9000", "0"))));
    }

    @Test
    public void adtsHeaders() throws Exception {
        // AAC LC 44.1 kHz stereo: 20 bytes without CRC, 30 with, then the next header
        MediaStream stream = icecast("Content-Type: audio/aac", frames("0011", "0", "fff15080029ffc", "13", "fff0508003dffc", "23",
                "fff15080029ffc", "13"));
        assertEquals(Arrays.asList("0:13", "23:21"), sizes(stream));
        assertArrayEquals(hex("1210"), stream.getCodecData());
        SequenceHeader config = SequenceHeader.parse("audio/mp4a-latm", stream.getCodecData());
        assertEquals(Arrays.asList(44100, 2), Arrays.asList(config.getSampleRate(), config.getChannelCount()));
    }
}
