package com.media.player;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Keeps one connection per request id: rtmp:// URLs get an RtmpConnection, http:// and https://
 * URLs an IcecastConnection. sldp and ws URLs are recognised by PlayerApi.parseScheme, but no
 * transport serves them, so such a request is reported as a failed connection. Connection
 * state, JSON and data go to the request's PlayerCallback on its handler; frame and stream
 * notifications go to its RenderCallback on the connection's thread.
 */
class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    static final ConnectionManager instance = new ConnectionManager();

    private final AtomicInteger lastId = new AtomicInteger();

    private final Map<Integer, Connection> connections = new ConcurrentHashMap<>();

    private final Map<Integer, RenderCallback> listeners = new ConcurrentHashMap<>();

    private final Map<Integer, PlayerApi.PlayerCallback> callbacks = new ConcurrentHashMap<>();

    private final Map<Integer, Vector<Connection.Command>> pendingCommands = new ConcurrentHashMap<>();

    private final Map<Integer, Set<Integer>> pendingIds = new ConcurrentHashMap<>();

    private ConnectionManager() {
    }

    /**
     * Opens a connection for options.name and returns its request id. A URL that no transport
     * serves, or that does not parse, still gets an id, and DISCONNECTED with CONN_FAIL is posted
     * for it.
     */
    int connect(RenderOptions options, RenderCallback renderCallback, PlayerApi.PlayerCallback callback) {
        int id = lastId.incrementAndGet();
        listeners.put(id, renderCallback);
        if (callback != null) {
            callbacks.put(id, callback);
        }

        Connection connection = null;
        try {
            switch (PlayerApi.parseScheme(options.name)) {
                case RTMP:
                    connection = new RtmpConnection(new ConnectionConfig(options.name));
                    break;
                case ICECAST:
                    connection = new IcecastConnection(new ConnectionConfig(options.name));
                    break;
                default:
                    Log.e(TAG, "No transport for " + options.name);
                    break;
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Can't connect to " + options.name + ": " + e);
        }

        if (connection == null) {
            onConnectionStateChanged(id, PlayerApi.ConnectionState.DISCONNECTED, PlayerApi.ErrorCode.CONN_FAIL, new JSONObject());
        } else {
            connection.id = id;
            connections.put(id, connection);
            connection.start();
        }
        return id;
    }

    /**
     * Forgets the request and closes its connection; nothing more is reported for it.
     */
    void removeConnection(int id) {
        listeners.remove(id);
        callbacks.remove(id);
        pendingCommands.remove(id);
        pendingIds.remove(id);
        Connection connection = connections.remove(id);
        if (connection != null) {
            connection.close();
        }
    }

    Collection<MediaStream> getTracks(int id) {
        Connection connection = connections.get(id);
        Collection<MediaStream> streams = (connection != null) ? connection.getStreams() : null;
        return (streams != null) ? streams : new ArrayList<MediaStream>();
    }

    /**
     * The type of the track with this connection id in request streamId, UNKNOWN if there is none.
     */
    PlayerApi.TrackType getStream(int streamId, int connectionId) {
        Connection connection = connections.get(streamId);
        MediaStream stream = (connection != null) ? connection.getStreamById(connectionId) : null;
        return (stream != null) ? stream.getTrackType() : PlayerApi.TrackType.UNKNOWN;
    }

    RenderCallback getListener(int streamId) {
        return listeners.get(streamId);
    }

    void addPendingCommand(int id, Connection.Command command) {
        Vector<Connection.Command> commands = pendingCommands.get(id);
        if (commands == null) {
            commands = new Vector<>();
            pendingCommands.put(id, commands);
        }
        commands.add(command);
    }

    /**
     * Remembers a track that the player does not want, to be stopped at the next dispatch.
     */
    void addPendingId(int streamId, int connectionId) {
        Set<Integer> ids = pendingIds.get(streamId);
        if (ids == null) {
            ids = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
            pendingIds.put(streamId, ids);
        }
        ids.add(connectionId);
    }

    /**
     * Applies the pending and the given commands to the request's tracks: each commanded track
     * plays and each unwanted one stops. The connections here send every track at once, so a
     * command changes only the track's state.
     */
    void dispatchCommands(int id, Vector<Connection.Command> commands) {
        Connection connection = connections.get(id);
        List<Connection.Command> all = new ArrayList<>();
        Vector<Connection.Command> pending = pendingCommands.remove(id);
        if (pending != null) {
            all.addAll(pending);
        }
        all.addAll(commands);
        Set<Integer> unwanted = pendingIds.remove(id);
        if (connection == null) {
            return;
        }
        if (unwanted != null) {
            for (int connectionId : unwanted) {
                MediaStream stream = connection.getStreamById(connectionId);
                if (stream != null) {
                    stream.setState(MediaStream.BufferState.STOP);
                }
            }
        }
        for (Connection.Command command : all) {
            MediaStream stream = connection.getStreamById(command.connectionId);
            if (stream != null) {
                stream.setState(MediaStream.BufferState.PLAY);
            }
        }
    }

    void onConnectionStateChanged(final int id, final PlayerApi.ConnectionState state, final PlayerApi.ErrorCode reason, final JSONObject properties) {
        Log.d(TAG, String.format("onConnectionStateChanged: id=%d state=%s reason=%s", id, state, reason));
        final PlayerApi.PlayerCallback callback = callbacks.get(id);
        Handler handler = (callback != null) ? callback.getHandler() : null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionStateChanged(id, state, reason, properties);
                }
            });
        }
    }

    void dispatchJson(final int id, final JSONObject json) {
        final PlayerApi.PlayerCallback callback = callbacks.get(id);
        Handler handler = (callback != null) ? callback.getHandler() : null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onJsonMessage(id, json);
                }
            });
        }
    }

    void dispatchData(final int id, final byte[] data) {
        final PlayerApi.PlayerCallback callback = callbacks.get(id);
        Handler handler = (callback != null) ? callback.getHandler() : null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onData(id, data);
                }
            });
        }
    }

    /**
     * This device's first IPv4 address that is not a loopback one, else 127.0.0.1; the
     * connections name the client with it.
     */
    String getLocalAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No local address: " + e);
        }
        return "127.0.0.1";
    }
}
