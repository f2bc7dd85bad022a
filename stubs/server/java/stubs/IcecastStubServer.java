package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an Icecast radio server (test class path only), on a free port of 127.0.0.1:
 * http://127.0.0.1:port/stream. Per client: HTTP 200 with Content-Type audio/mpeg and
 * icy-metaint, then media/tone.mp3 in blocks of that many bytes, 50 ms apart, each followed by
 * its ICY metadata (the first carries StreamTitle, the others are empty); any other path gets
 * 404. It keeps the connection until the client closes it. tone.mp3 stands in for the live
 * radio: three seconds of a 440 Hz tone, MPEG-2 layer III, 22050 Hz mono 16 kbit/s, made once
 * with ffmpeg -f lavfi -i sine=frequency=440:sample_rate=22050:duration=3 -ac 1 -c:a libmp3lame
 * -b:a 16k -id3v2_version 0 -write_xing 0 -map_metadata -1 tone.mp3 (MPEG frames only).
 */
public class IcecastStubServer extends StreamStubServer {
    public static final String TITLE = "Stand-in radio - 440 Hz";
    static final int METAINT = 1024;

    IcecastStubServer() throws IOException {
        super("tone.mp3");
    }

    public static IcecastStubServer start() throws IOException {
        return new IcecastStubServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
    }

    void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String line = request; line != null && !line.isEmpty(); )
                line = in.readLine();
            OutputStream out = socket.getOutputStream();
            if (request == null || !request.startsWith("GET /stream ")) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stand-in radio\r\nicy-metaint: " + METAINT
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (int pos = 0; pos < media.length; pos += METAINT) {
                Thread.sleep(50);
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                block.write(media, pos, Math.min(METAINT, media.length - pos));
                byte[] title = pos > 0 ? new byte[0] : ("StreamTitle='" + TITLE + "';").getBytes(StandardCharsets.UTF_8);
                if (pos + METAINT <= media.length) {
                    block.write((title.length + 15) / 16);
                    block.write(title);
                    block.write(new byte[(16 - title.length % 16) % 16]);
                }
                out.write(block.toByteArray());
            }
            while (in.read() != -1) {
                // until the client closes
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or stop()
        }
    }
}
