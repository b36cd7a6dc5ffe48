/*
 * Handles JavaScript bridge commands that run UDP listeners and broadcasts and port-bound resource
 * servers for a WebView. Each command splits the script's params on "|" into positional fields and
 * parses one of them as a port. It then acts on the UdpBroadcaster or WebResourceServer registered
 * for that port in one of two maps. Most commands return a Runnable, built by the host controller,
 * that carries a result string back to the page. Both maps live in a lazily created singleton, and
 * the lookup-or-create, removal and bulk teardown steps lock on the class object. A non-numeric
 * port throws NumberFormatException, and missing fields throw ArrayIndexOutOfBoundsException
 * before anything changes.
 */
package app.bridge;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.bridge.command.AcceptLoop;
import app.bridge.command.JsBridgeScript;
import app.bridge.command.ServerSession;
import app.bridge.command.ServerRequestTask;
import app.bridge.command.ServerThreadFactory;
import app.bridge.command.TextCodec;
import app.bridge.command.SocketServer;
import app.bridge.command.UdpBroadcaster;
import app.bridge.command.WebResourceServer;
import app.host.AppConfig;
import app.host.AppHost;
import app.host.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The server module API manager.
 */
public class NetworkApiManager {
    /**
     * Shared instance, created on the first getInstance call.
     */
    public static NetworkApiManager instance;

    /**
     * UDP sessions by port; getUdpSession adds entries, and closeSocket or releaseAllUdp removes
     * them.
     */
    public final HashMap<Integer, UdpBroadcaster> udpSessions = new HashMap<>();
    /**
     * Servers by port; a stopped server stays registered until removeServer or stopAllServers
     * drops it.
     */
    public final HashMap<Integer, WebResourceServer> servers = new HashMap<>();

    /**
     * The outer null test avoids locking once the instance exists; the inner test, made under the
     * class lock, stops two first callers from each creating an instance.
     */
    public static NetworkApiManager getInstance() {
        if (instance == null) {
            synchronized (NetworkApiManager.class) {
                if (instance == null) {
                    instance = new NetworkApiManager();
                }
            }
        }
        return instance;
    }

    /**
     * The check and the put happen under one lock, so two callers asking for the same port get the
     * same session object.
     */
    public final UdpBroadcaster getUdpSession(int port) {
        synchronized (NetworkApiManager.class) {
            UdpBroadcaster session;
            if (udpSessions.containsKey(port)) {
                session = udpSessions.get(port);
            } else {
                session = new UdpBroadcaster();
                udpSessions.put(port, session);
            }
            return session;
        }
    }

    /**
     * host and webView are used only when a new server is created; an existing server keeps the
     * ones it was built with.
     */
    public final WebResourceServer getServerOrCreate(AppHost host, WebView webView, int port) {
        synchronized (NetworkApiManager.class) {
            WebResourceServer server;
            if (servers.containsKey(port)) {
                server = servers.get(port);
            } else {
                server = new WebResourceServer(host, webView, port);
                servers.put(port, server);
            }
            return server;
        }
    }

    /**
     * Every session is shut down before the map is emptied, so no session is dropped while still
     * active.
     */
    public void releaseAllUdp() {
        synchronized (NetworkApiManager.class) {
            for (UdpBroadcaster session : udpSessions.values()) {
                session.shutdown();
            }
            udpSessions.clear();
        }
    }

    /**
     * Only running servers are stopped; the map is then cleared, so later lookups create new
     * server objects.
     */
    public void stopAllServers() {
        synchronized (NetworkApiManager.class) {
            Iterator<WebResourceServer> iterator = servers.values().iterator();
            while (iterator.hasNext()) {
                SocketServer server = iterator.next();
                if (server.isRunning()) {
                    server.stop();
                }
            }
            servers.clear();
        }
    }

    /**
     * params holds the port, e.g. "5000" listens for UDP datagrams on port 5000.
     */
    public Runnable startListener(AppHost host, WebView webView, JsBridgeScript script) throws SocketException {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        // Shuts down and unregisters any earlier session on this port before a new DatagramSocket
        // is bound to it.
        closeSocket(port);
        UdpBroadcaster session = getUdpSession(port);
        ServerSession handler = new ServerSession(webView, port);
        session.shutdown();
        session.socket = new DatagramSocket(port);
        // The receiver is an inner-class instance tied to this session; it gets the new socket and
        // the ServerSession handler, which holds the WebView and the port.
        UdpBroadcaster.BroadcastReceiver task = session.new BroadcastReceiver(session.socket, handler);
        // A single-thread executor runs the receive task off the calling thread.
        session.executor = Executors.newSingleThreadExecutor();
        session.executor.submit(task);

        // "true" is returned only after the socket is bound; a bind failure throws SocketException
        // before this point.
        return ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
    }

    public Runnable stopListener(AppHost host, WebView webView, JsBridgeScript script) {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        closeSocket(port);
        return ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
    }

    /**
     * params is "message|port|times|interval"; e.g. "hi|6000|3|500" sends the UTF-8 bytes of "hi"
     * through port 6000 every 500 ms.
     */
    public Runnable startBroadcast(AppHost host, WebView webView, JsBridgeScript script) throws UnsupportedEncodingException, SocketException, UnknownHostException {
        String[] ids = script.params.split("\\|");
        String message = ids[0];
        int port = Integer.valueOf(ids[1]);
        int times = Integer.valueOf(ids[2]);
        long interval = Long.valueOf(ids[3]);

        closeSocket(port);
        UdpBroadcaster session = getUdpSession(port);

        byte[] bytes = message.getBytes("UTF-8");
        session.shutdown();
        session.socket = new DatagramSocket(port);
        // Broadcast permission must be enabled on the socket before it can send to a broadcast
        // address.
        session.socket.setBroadcast(true);
        UdpBroadcaster.BroadcastSender task = session.new BroadcastSender(session.socket, bytes, port, interval);
        session.scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first send runs at once (delay 0) and then repeats every interval milliseconds; an
        // interval of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
        session.scheduler.scheduleAtFixedRate(task, 0, interval, TimeUnit.MILLISECONDS);

        return ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
    }

    /**
     * Behaves exactly like stopListener: the port's UDP session is shut down and unregistered.
     */
    public Runnable stopBroadcast(AppHost host, WebView webView, JsBridgeScript script) {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        closeSocket(port);
        return ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
    }

    /**
     * params holds the port. An earlier server on that port is reset and stopped, and the same
     * object is then fetched again through getServerOrCreate, reset, and given a newly bound
     * ServerSocket.
     */
    public Runnable startServer(AppHost host, WebView webView, JsBridgeScript script) throws IOException {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        WebResourceServer existing = servers.get(port);
        if (existing != null) {
            existing.reset();
            existing.stop();
        }
        WebResourceServer server = getServerOrCreate(host, webView, port);
        server.reset();

        server.serverSocket = new ServerSocket();
        ServerSocket serverSocket = server.serverSocket;
        // With no bindAddress, InetSocketAddress(port) uses the wildcard address, so the socket
        // listens on every interface.
        SocketAddress address = server.bindAddress == null ? new InetSocketAddress(server.port) : new InetSocketAddress(server.bindAddress, server.port);
        serverSocket.bind(address);
        // The accept loop runs on a single-thread executor whose threads come from a
        // ServerThreadFactory tied to this server.
        AcceptLoop acceptTask = new AcceptLoop(server);
        server.executor = Executors.newSingleThreadExecutor(new ServerThreadFactory(server));
        server.executor.submit(acceptTask);

        MainController controller = (MainController) host;
        // The page receives the value of getIpAddress instead of "true".
        String data = controller.getIpAddress();
        return controller.buildRunnableWithSuffix(webView, script, data, "");
    }

    /**
     * The server is stopped but stays registered in servers, so a later startServer on the same
     * port reuses it.
     */
    public Runnable stopServer(AppHost host, WebView webView, JsBridgeScript script) {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        WebResourceServer server = servers.get(port);
        if (server != null) {
            server.reset();
            server.stop();
        }

        return ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
    }

    /**
     * A running server is refused with an exception; an unknown port is not an error and still
     * returns "true".
     */
    public Runnable removeServer(AppHost host, WebView webView, JsBridgeScript script) throws Exception {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        WebResourceServer server = servers.get(port);
        boolean isRunning = (server == null ? false : server.isRunning());
        if (isRunning) {
            throw new Exception("The server is started, it should not be closed !");
        }

        synchronized (NetworkApiManager.class) {
            servers.remove(port);
        }
        return ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
    }

    /**
     * params is "port|type|name". Type 1 removes a cached value, 2 a file mapping and 3 a
     * receive-session name. The result is "true" only if something was removed; e.g. "8080|2|logo"
     * removes the file mapped as logo. An unknown port gets a new server registered first.
     */
    public Runnable removeEntry(AppHost host, WebView webView, JsBridgeScript script) throws Exception {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);
        int type = Integer.valueOf(ids[1]);
        String name = ids[2];

        WebResourceServer server = getServerOrCreate(host, webView, port);
        boolean data;
        // Holding cacheLock keeps this edit from interleaving with other code that locks the same
        // object.
        synchronized (server.cacheLock) {
            switch (type) {
                case 1:
                    data = server.cachedData.remove(name) != null;
                    break;
                case 2:
                    data = server.fileMap.remove(name) != null;
                    break;
                case 3:
                    data = server.receiveSessions.remove(name);
                    break;
                default:
                    throw new Exception("Unknown API type ! " + type);
            }
        }
        return ((MainController) host).buildRunnableWithSuffix(webView, script, String.valueOf(data), "");
    }

    /**
     * params is "port|type|name|value", and a missing name or value defaults to "". Type 1 stores
     * value under name. Type 2 maps name to the file that value resolves to through the app
     * config, and the file must exist. Type 3 adds name to the receive sessions. E.g.
     * "8080|2|logo|img/logo.png" serves that file as logo.
     */
    public Runnable addFileOrValue(AppHost host, WebView webView, JsBridgeScript script) throws Exception {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);
        int type = Integer.valueOf(ids[1]);
        String name = "";
        if (ids.length > 2) {
            name = ids[2];
        }
        String input2 = "";
        if (ids.length > 3) {
            input2 = ids[3];
        }

        WebResourceServer server = getServerOrCreate(host, webView, port);
        synchronized (server.cacheLock) {
            switch (type) {
                case 1:
                    server.cachedData.put(name, input2);
                    break;
                case 2:
                    // An empty path is rejected before resolution, so it is never resolved against
                    // the config.
                    if (input2.equals("")) throw new Exception("File not found at the destination: empty input !");
                    AppConfig config = ((MainController) server.host).appConfig;
                    File file = FileUtils.resolvePath(config, input2);
                    if (!file.exists()) throw new Exception("File not found at the destination: " + input2);
                    server.fileMap.put(name, file);
                    break;
                case 3:
                    server.receiveSessions.add(name);
                    break;
                default:
                    throw new Exception("Unknown API type ! " + type);
            }
        }

        return ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
    }

    /**
     * Returns the server's accessLog as JSON, encoded by TextCodec. A port with no server gets one
     * created and registered.
     */
    public Runnable getRequestParams(AppHost host, WebView webView, JsBridgeScript script) {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        WebResourceServer server = getServerOrCreate(host, webView, port);
        Map<String, String> map = server.accessLog;
        String json = new Gson().toJson(map);
        String encoded = TextCodec.encodeString(json);

        return ((MainController) host).buildRunnableWithSuffix(webView, script, encoded, "");
    }

    /**
     * Same flow as getRequestParams, but over the server's sentScripts map.
     */
    public Runnable getRequestHeaders(AppHost host, WebView webView, JsBridgeScript script) {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        WebResourceServer server = getServerOrCreate(host, webView, port);
        HashMap<String, String> map = server.sentScripts;
        String json = new Gson().toJson(map);
        String encoded = TextCodec.encodeString(json);

        return ((MainController) host).buildRunnableWithSuffix(webView, script, encoded, "");
    }

    /**
     * params is "port|requestId|...". The pending exchange is removed from the map, so each
     * request id is answered at most once. The whole field array goes to a ServerRequestTask on
     * the server's executor. An unknown port or id does nothing, any exception here is swallowed,
     * and no result Runnable is returned.
     */
    public void dispatch(JsBridgeScript script) {
        String[] fields = script.params.split("\\|");
        int port = Integer.valueOf(fields[0]);
        WebResourceServer server = servers.get(port);
        if (server != null) {
            try {
                int requestId = Integer.valueOf(fields[1]);
                SocketServer.Exchange pending = server.pendingRequests.remove(Integer.valueOf(requestId));
                if (pending != null) {
                    ServerRequestTask task = new ServerRequestTask(server, fields, pending);
                    server.executorHolder.executor.submit(task);
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * "true" only if a server is registered on the port and is running.
     */
    public Runnable getServerState(AppHost host, WebView webView, JsBridgeScript script) {
        String[] ids = script.params.split("\\|");
        int port = Integer.valueOf(ids[0]);

        WebResourceServer server = servers.get(port);
        boolean data = server != null && server.isRunning();
        return ((MainController) host).buildRunnableWithSuffix(webView, script, String.valueOf(data), "");
    }

    /**
     * Shuts down and unregisters the port's UDP session; if there is none, nothing happens.
     */
    public final void closeSocket(int port) {
        synchronized (NetworkApiManager.class) {
            UdpBroadcaster session = udpSessions.get(port);
            if (session != null) {
                session.shutdown();
                udpSessions.remove(Integer.valueOf(port));
            }
        }
    }
}
