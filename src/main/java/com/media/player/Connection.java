package com.media.player;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collection;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * One TCP (or, for https, TLS) connection to a stream server, read on its own thread. Each read is
 * appended to the bytes the subclass left unconsumed, and the whole is handed to
 * onBufferReceived with position 0; whatever it leaves after the buffer's position waits for the
 * next read. The subclasses name their hooks differently: RtmpConnection overrides
 * onTransportConnected, onBufferReceived and onHandshakeWritten and calls onStreamsCreated;
 * IcecastConnection overrides onConnect and onReceive and calls notifyStreamReady.
 */
abstract class Connection {

    /**
     * A request to play a track of a connection: the track's connection id, then an offset and a
     * delay in milliseconds.
     */
    static class Command {
        final int connectionId;
        final int offset;
        final int delay;

        Command(int connectionId, int offset, int delay) {
            this.connectionId = connectionId;
            this.offset = offset;
            this.delay = delay;
        }
    }

    private static final String TAG = "Connection";

    private static final int CONNECT_TIMEOUT_MS = 10000;

    private static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * The request id that ConnectionManager gave this connection; it is also the stream id of its
     * media streams.
     */
    int id;

    final String url;

    final String host;

    final int port;

    /**
     * Properties handed on with each connection state, such as an HTTP error status.
     */
    final JSONObject json = new JSONObject();

    private final Socket socket;

    private final Object writeLock = new Object();

    private final ByteBuffer readBuffer = ByteBuffer.allocate(256 * 1024);

    private OutputStream output;

    private volatile boolean closed;

    Connection(ConnectionConfig config) throws IOException {
        url = config.url;
        host = config.host;
        port = config.port;
        socket = config.secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
    }

    /**
     * Connects and reads on a new thread; a connection that fails or ends is closed, which
     * reports DISCONNECTED.
     */
    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "Connection-" + id).start();
    }

    private void runConnection() {
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            InputStream input = socket.getInputStream();
            synchronized (writeLock) {
                output = socket.getOutputStream();
            }
            onTransportConnected();
            while (!closed) {
                int count = input.read(readBuffer.array(), readBuffer.position(), readBuffer.remaining());
                if (count < 0) {
                    break;
                }
                ((Buffer) readBuffer).position(readBuffer.position() + count);
                ((Buffer) readBuffer).flip();
                onBufferReceived(readBuffer);
                readBuffer.compact();
                onHandshakeWritten();
                if (!readBuffer.hasRemaining()) {
                    Log.e(TAG, "read buffer full without progress");
                    break;
                }
            }
        } catch (IOException e) {
            if (!closed) {
                Log.e(TAG, "connection " + id + ": " + e);
            }
        }
        close();
    }

    /**
     * Closes the socket; a blocked read ends and the reading thread stops. Subclasses report
     * DISCONNECTED once around this.
     */
    synchronized void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    void notifyState(PlayerApi.ConnectionState state, PlayerApi.ErrorCode reason) {
        ConnectionManager.instance.onConnectionStateChanged(id, state, reason, json);
    }

    /**
     * Gives the connection's streams their stream id and tells the request's RenderCallback that
     * the streams can be read with ConnectionManager.getTracks.
     */
    void onStreamsCreated() {
        Collection<MediaStream> streams = getStreams();
        if (streams != null) {
            for (MediaStream stream : streams) {
                stream.setStreamId(id);
            }
        }
        RenderCallback listener = ConnectionManager.instance.getListener(id);
        if (listener != null) {
            listener.onStreamsAvailable(id);
        }
    }

    /**
     * IcecastConnection's name for onStreamsCreated.
     */
    void notifyStreamReady() {
        onStreamsCreated();
    }

    /**
     * The socket is connected; IcecastConnection overrides this under the name onConnect.
     */
    void onTransportConnected() {
        onConnect();
    }

    void onConnect() {
    }

    /**
     * Bytes have arrived; IcecastConnection overrides this under the name onReceive.
     */
    void onBufferReceived(ByteBuffer data) {
        onReceive(data);
    }

    void onReceive(ByteBuffer data) {
        ((Buffer) data).position(data.limit());
    }

    /**
     * Called on the reading thread once what the last read answered has been written.
     */
    void onHandshakeWritten() {
    }

    abstract MediaStream getStreamById(int id);

    abstract Collection<MediaStream> getStreams();

    void write(byte[] data, int offset, int length) throws IOException {
        synchronized (writeLock) {
            if (output == null) {
                throw new IOException("not connected");
            }
            output.write(data, offset, length);
        }
    }

    void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    /**
     * An RTMP chunk header, written ahead of its payload.
     */
    void writeHeader(byte[] header) throws IOException {
        write(header);
    }

    void write(String text) throws IOException {
        write(text.getBytes(ASCII));
    }

    /**
     * The caller ends the line itself with CR LF.
     */
    void writeLine(String line) throws IOException {
        Log.v(TAG, line.trim());
        write(line);
    }
}
