/*
 * Runs the accept loop of a SocketServer: each accepted socket is added to the server's shared
 * client list while holding that list's lock, then wrapped in a ClientHandler and submitted to the
 * server's executor.
 */
package app.bridge.command;

import java.io.IOException;
import java.net.Socket;

public class AcceptLoop implements Runnable {

    public final SocketServer server;

    public AcceptLoop(SocketServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        // A do-while always tries at least one accept; an IOException is swallowed, and the loop
        // ends only once the server socket reports closed.
        do {
            try {
                Socket client;
                client = server.serverSocket.accept();
                synchronized (server.clientSockets) {
                    server.clientSockets.add(client);
                }
                SocketServer.ClientHandler handler = server.new ClientHandler(client);
                SocketServer.ExecutorHolder instance = server.executorHolder;
                instance.executor.submit(handler);
            } catch (IOException ignored) {
            }
        } while (!server.serverSocket.isClosed());
    }
}
