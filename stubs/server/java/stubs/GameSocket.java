package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game server's socket.io side (netty-socketio), on a free port of 127.0.0.1.
 * Takes login {token}, logout {token} and userChat {command, token, message}; relays chat to
 * everyone as UserChat {sender, message}; {@link GameServer} pushes Command events through it.
 */
class GameSocket {
    final GameServer server;
    final SocketIOServer io;
    final int port;
    /** Logged-in clients and the account each logged in as. */
    final Map<UUID, String> online = new ConcurrentHashMap<>();

    GameSocket(GameServer server) throws IOException {
        this.server = server;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addEventListener("login", Map.class, (client, data, ack) -> {
            String id = server.subject(String.valueOf(data.get("token")));
            if (id != null)
                online.put(client.getSessionId(), id);
        });
        io.addEventListener("logout", Map.class, (client, data, ack) -> online.remove(client.getSessionId()));
        io.addDisconnectListener(client -> online.remove(client.getSessionId()));
        io.addEventListener("userChat", Map.class, (client, data, ack) -> {
            String id = server.subject(String.valueOf(data.get("token")));
            if (id != null)
                send("UserChat", GameServer.obj("sender", GameServer.name(server.users.get(id)),
                        "message", String.valueOf(data.get("message"))));
        });
        io.start();
    }

    int onlineUsers() { return new HashSet<>(online.values()).size(); }

    void send(String event, Map<String, Object> data) { io.getBroadcastOperations().sendEvent(event, data); }

    /** netty's graceful shutdown takes seconds, so it runs in the background; the next server takes another port. */
    void stop() {
        Thread stopper = new Thread(io::stop);
        stopper.setDaemon(true);
        stopper.start();
    }
}
