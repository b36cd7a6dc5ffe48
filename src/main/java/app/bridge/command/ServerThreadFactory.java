package app.bridge.command;

import java.util.concurrent.ThreadFactory;

/** Names the server's threads after its port and makes them daemons, so they never hold the app up. */
public class ServerThreadFactory implements ThreadFactory {
    public final SocketServer server;

    public ServerThreadFactory(SocketServer server) {
        this.server = server;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "WebResourceServer-" + server.port);
        thread.setDaemon(true);
        return thread;
    }
}
