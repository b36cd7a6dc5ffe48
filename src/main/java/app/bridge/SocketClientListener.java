package app.bridge;

import app.net.socket.SocketClient;

/**
 * What SocketClient calls on its listener: each decoded line, and a send on a closed socket.
 */
public interface SocketClientListener {
    void onMessage(SocketClient client, String message);

    void onSocketClosed();
}
