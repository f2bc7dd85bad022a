package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What the stream stand-ins (RtmpStubServer, IcecastStubServer) share: a free port of 127.0.0.1,
 * their media file from stubs/server/media, and a thread for each client.
 */
abstract class StreamStubServer {
    final ServerSocket server;
    final byte[] media;

    StreamStubServer(String file) throws IOException {
        media = Files.readAllBytes(Paths.get(System.getProperty("stubs.dir", "stubs/server"), "media", file));
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, getClass().getSimpleName()).start();
    }

    public void stop() throws IOException {
        server.close();
    }

    void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client), getClass().getSimpleName() + "Client").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    abstract void serve(Socket client);
}
