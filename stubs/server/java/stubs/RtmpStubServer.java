package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the live RTMP server that streams the quiz video (test class path only), on a free
 * port of 127.0.0.1: rtmp://127.0.0.1:port/app/stream. Per client: the handshake, answers to
 * connect, createStream and play (an unknown stream name gets NetStream.Play.StreamNotFound),
 * then every tag of media/solid.flv as RTMP messages on stream 1 (chunk size 128), each at its
 * time as from a live source, and it keeps the connection until the client closes it.
 * solid.flv stands in for the live camera: three seconds of a solid colour, H.264 160x120 at
 * 5 fps, video only, made once with
 * ffmpeg -f lavfi -i color=c=0x2060c0:s=160x120:r=5:d=3 -c:v libx264 -profile:v baseline
 * -pix_fmt yuv420p -g 5 -an -flvflags no_metadata solid.flv
 * (no onMetaData, so a player reads the picture size from the SPS).
 */
public class RtmpStubServer extends StreamStubServer {
    RtmpStubServer() throws IOException {
        super("solid.flv");
    }

    public static RtmpStubServer start() throws IOException {
        return new RtmpStubServer();
    }

    public String url() {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + "/app/stream";
    }

    void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] c1 = new byte[1537];
            in.readFully(c1);
            byte[] s0s1s2 = new byte[3073]; // S0 version 3, S1 random, S2 echoes C1
            new Random().nextBytes(s0s1s2);
            s0s1s2[0] = 3;
            System.arraycopy(c1, 1, s0s1s2, 1537, 1536);
            out.write(s0s1s2);
            in.readFully(new byte[1536]);
            Map<Integer, int[]> headers = new HashMap<>();
            Map<Integer, ByteArrayOutputStream> bodies = new HashMap<>();
            int chunkSize = 128;
            while (true) {
                int first = in.readUnsignedByte(), format = first >> 6, cs = first & 0x3F;
                if (cs < 2)
                    cs = 64 + in.readUnsignedByte() + (cs == 1 ? in.readUnsignedByte() << 8 : 0);
                int[] h = headers.computeIfAbsent(cs, k -> new int[3]); // length, type, stream id
                if (format < 3) {
                    int time = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                    if (format < 2) {
                        h[0] = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                        h[1] = in.readUnsignedByte();
                    }
                    if (format == 0)
                        h[2] = Integer.reverseBytes(in.readInt());
                    if (time == 0xFFFFFF)
                        in.readInt();
                }
                ByteArrayOutputStream body = bodies.computeIfAbsent(cs, k -> new ByteArrayOutputStream());
                byte[] part = new byte[Math.min(chunkSize, h[0] - body.size())];
                in.readFully(part);
                body.write(part);
                if (body.size() < h[0])
                    continue;
                ByteBuffer message = ByteBuffer.wrap(bodies.remove(cs).toByteArray());
                if (h[1] == 1)
                    chunkSize = message.getInt(0);
                else if (h[1] == 20)
                    command(out, message);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or stop()
        }
    }

    /** connect, createStream and play: name, transaction id, command object, arguments. */
    void command(OutputStream out, ByteBuffer message) throws IOException, InterruptedException {
        String name = string(message, 0);
        double transaction = message.getDouble(4 + name.length());
        int pos = 12 + name.length();
        pos += message.get(pos) == 5 ? 1 : 0;
        if (name.equals("connect")) {
            send(out, 3, 20, 0, 0, amf("_result", transaction, new Object[] {"fmsVer", "FMS/3,0,1,123", "capabilities", 31.0},
                    new Object[] {"level", "status", "code", "NetConnection.Connect.Success", "description", "Connection succeeded."}));
        } else if (name.equals("createStream")) {
            send(out, 3, 20, 0, 0, amf("_result", transaction, null, 1.0));
        } else if (name.equals("play") && string(message, pos).equals("stream")) {
            send(out, 5, 20, 1, 0, amf("onStatus", 0.0, null,
                    new Object[] {"level", "status", "code", "NetStream.Play.Start", "description", "Started playing stream."}));
            ByteBuffer tags = ByteBuffer.wrap(media);
            long start = System.currentTimeMillis();
            for (int tag = tags.getInt(5) + 4; tag + 11 <= media.length; tag += 15 + (tags.getInt(tag) & 0xFFFFFF)) {
                int size = tags.getInt(tag) & 0xFFFFFF, time = (tags.getInt(tag + 3) & 0xFFFFFF) | (media[tag + 7] & 0xFF) << 24;
                Thread.sleep(Math.max(0, time - (System.currentTimeMillis() - start)));
                send(out, media[tag] == 9 ? 6 : 4, media[tag] & 0x1F, 1, time, ByteBuffer.wrap(media, tag + 11, size).slice());
            }
        } else if (name.equals("play")) {
            send(out, 5, 20, 1, 0, amf("onStatus", 0.0, null,
                    new Object[] {"level", "error", "code", "NetStream.Play.StreamNotFound", "description", "No such stream."}));
        }
    }

    static String string(ByteBuffer message, int pos) {
        return new String(message.array(), pos + 3, message.getShort(pos + 1), StandardCharsets.UTF_8);
    }

    /** One message: a type 0 chunk header, then type 3 headers between its 128-byte pieces. */
    static void send(OutputStream out, int cs, int type, int stream, int time, ByteBuffer payload) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(12);
        header.put((byte) cs).putShort((short) (time >> 8)).put((byte) time);
        header.putShort((short) (payload.remaining() >> 8)).put((byte) payload.remaining()).put((byte) type);
        header.putInt(Integer.reverseBytes(stream));
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        chunks.write(header.array());
        for (int pos = 0; pos < payload.remaining(); pos += 128) {
            if (pos > 0)
                chunks.write(0xC0 | cs);
            chunks.write(payload.array(), payload.arrayOffset() + pos, Math.min(128, payload.remaining() - pos));
        }
        out.write(chunks.toByteArray());
    }

    /** AMF0 values in a row: String, Double, null, or an Object[] of keys and values (an object). */
    static ByteBuffer amf(Object... values) {
        ByteBuffer out = ByteBuffer.allocate(1024);
        for (Object value : values)
            amf(out, value);
        out.flip();
        return out;
    }

    static void amf(ByteBuffer out, Object value) {
        if (value instanceof String) {
            byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.put((byte) 2).putShort((short) text.length).put(text);
        } else if (value instanceof Double) {
            out.put((byte) 0).putDouble((Double) value);
        } else if (value == null) {
            out.put((byte) 5);
        } else {
            Object[] pairs = (Object[]) value;
            out.put((byte) 3);
            for (int i = 0; i < pairs.length; i += 2) {
                byte[] key = ((String) pairs[i]).getBytes(StandardCharsets.UTF_8);
                out.putShort((short) key.length).put(key);
                amf(out, pairs[i + 1]);
            }
            out.put(new byte[] {0, 0, 9});
        }
    }
}
