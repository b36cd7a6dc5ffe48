/*
 * Serves HTTP/1.1 over plain sockets. A ClientHandler reads one request from its socket, parses
 * the request line, query and headers into a Request, and passes it to the subclass's
 * handleRequest; a malformed head or an IOException closes the socket with no answer. An answer is
 * a Response holding either UTF-8 text or a file, and Exchange.respond writes the status line,
 * headers and body, then closes the socket, so each connection carries exactly one request.
 * Exchange.close and stop both lock clientSockets before changing it.
 */
package app.bridge.command;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP/1.1 server base: NetworkApiManager binds serverSocket and runs an AcceptLoop on
 * executor; each client is parsed by a ClientHandler into a Request and handed to handleRequest.
 * A request stays open until respond is called on it, possibly later from another thread.
 */
public abstract class SocketServer {
    /**
     * Also names every pool thread through ServerThreadFactory.
     */
    public final int port;
    public String bindAddress = null;
    public ServerSocket serverSocket = null;
    /**
     * stop shuts down this executor only; the pool in executorHolder is a separate one that stop
     * does not touch.
     */
    public ExecutorService executor = null;
    public final List<Socket> clientSockets = new ArrayList<>();
    public final ExecutorHolder executorHolder;

    /**
     * The leading space makes split(" ") yield an empty first element, so GET lands at index 1 and
     * getMethod can keep 0 for unknown methods.
     */
    public static final String METHODS = " GET PUT POST DELETE HEAD OPTIONS";

    public SocketServer(int port) {
        this.port = port;
        this.executorHolder = new ExecutorHolder(Executors.newCachedThreadPool(new ServerThreadFactory(this)));
    }

    public abstract void handleRequest(Exchange exchange);

    public boolean isRunning() {
        // A closed ServerSocket still reports isBound true, so the isClosed test is what tells a
        // stopped server apart.
        return serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed();
    }

    public void stop() {
        try {
            // Closing the server socket first makes a blocked accept() throw, which the interrupt
            // from shutdownNow alone does not do for a plain ServerSocket.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        if (executor != null) {
            executor.shutdownNow();
            // The port is free only once the AcceptLoop has left accept().
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it; the client sockets
                // below are closed either way.
                Thread.currentThread().interrupt();
            }
        }
        // Runs even after a timed-out wait, so a handler still writing gets an IOException in
        // respond, which respond ignores before closing.
        synchronized (clientSockets) {
            for (Socket socket : clientSockets) {
                try { socket.close(); } catch (IOException ignored) {}
            }
            clientSockets.clear();
        }
    }

    public Response createError(String message) {
        return new Response(Response.Status.INTERNAL_ERROR, "text/plain", message);
    }

    /** An empty mimeType is guessed from the file name. */
    public Response serveFile(Exchange exchange, String mimeType, File file, Events.Listener listener) {
        // A folder or a missing path both give 404, naming only the file name, not the full path.
        if (!file.isFile()) {
            return new Response(Response.Status.NOT_FOUND, "text/plain", "File not found: " + file.getName());
        }
        if (mimeType == null || mimeType.equals("")) {
            // Goes by extension only: "a.png" gives "image/png", while an unknown extension gives
            // null, which becomes application/octet-stream below.
            mimeType = URLConnection.guessContentTypeFromName(file.getName());
        }
        return new Response(Response.Status.OK, mimeType == null ? "application/octet-stream" : mimeType, file);
    }

    public static class ExecutorHolder {
        public final ExecutorService executor;

        public ExecutorHolder(ExecutorService executor) {
            this.executor = executor;
        }
    }

    public static class Events {
        public interface Listener {
        }
    }

    public static class Response {
        public enum Status {
            OK(200, "OK"), NOT_FOUND(404, "Not Found"), INTERNAL_ERROR(500, "Internal Server Error");

            public final int code;
            public final String reason;

            Status(int code, String reason) {
                this.code = code;
                this.reason = reason;
            }
        }

        public final Status status;
        public final String mimeType;
        public final String text;
        public final File file;

        public Response(Status status, String mimeType, String text) {
            this.status = status;
            // A text answer always gets "; charset=UTF-8" appended, matching the UTF-8 bytes that
            // respond writes.
            this.mimeType = mimeType + "; charset=UTF-8";
            // A null text becomes an empty body, sent with Content-Length 0.
            this.text = text == null ? "" : text;
            this.file = null;
        }

        public Response(Status status, String mimeType, File file) {
            this.status = status;
            this.mimeType = mimeType;
            // A null text is what marks a file response; respond tests text, not file, to choose
            // the body.
            this.text = null;
            this.file = file;
        }
    }

    /** One client connection; respond writes the answer and closes it. */
    public class Exchange {
        public final Socket socket;

        public Exchange(Socket socket) {
            this.socket = socket;
        }

        /**
         * Always closes the socket in finally, also when the client left and a write threw.
         */
        public void respond(Response response) {
            try {
                OutputStream out = socket.getOutputStream();
                byte[] body = response.text != null ? response.text.getBytes(StandardCharsets.UTF_8) : null;
                // The length counts bytes, not characters: "é" is two UTF-8 bytes, so it is sent
                // with Content-Length 2.
                long length = body != null ? body.length : response.file.length();
                String head = "HTTP/1.1 " + response.status.code + " " + response.status.reason + "\r\n"
                        + "Content-Type: " + response.mimeType + "\r\n"
                        + "Content-Length: " + length + "\r\n"
                        + "Connection: close\r\n\r\n";
                // The head is plain ASCII, and ISO-8859-1 writes each character as one byte.
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                if (body != null) {
                    out.write(body);
                } else {
                    try (InputStream in = new FileInputStream(response.file)) {
                        // Copies the file in 32 KB chunks, so a large file is never held in memory
                        // whole.
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                out.flush();
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        /**
         * Can run more than once, as closing a closed socket and removing an absent entry both do
         * nothing.
         */
        public void close() {
            try { socket.close(); } catch (IOException ignored) {}
            synchronized (clientSockets) {
                clientSockets.remove(socket);
            }
        }
    }

    /** A parsed request: header names are lower case, input is the body and ends with EOFException. */
    public class Request extends Exchange {
        public String method;
        public String uri;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public InputStream input;

        public Request(Socket socket) {
            super(socket);
        }

        /** 1 GET, 2 PUT, 3 POST, 4 DELETE, 5 HEAD, 6 OPTIONS, 0 any other. */
        public int getMethod() {
            // "POST" gives index 3, while "PATCH" is not in the list and gives -1, which becomes
            // 0.
            int index = Arrays.asList(METHODS.split(" ")).indexOf(method);
            return index < 0 ? 0 : index;
        }

        public boolean parse() throws IOException {
            // One buffered stream serves both the head and the body, so bytes it read ahead past
            // the blank line stay available to input.
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            String[] line = readLine(in).split(" ");
            // At end of stream readLine returns "", which splits into one element, so an empty
            // connection is refused here.
            if (line.length < 2) return false;
            method = line[0].toUpperCase(Locale.ROOT);
            String target = line[1];
            int query = target.indexOf('?');
            // URLDecoder also turns '+' into a space in the path: "/a+b%20c?x=1" gives uri "/a b
            // c".
            uri = URLDecoder.decode(query < 0 ? target : target.substring(0, query), "UTF-8");
            if (query >= 0) {
                for (String pair : target.substring(query + 1).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    // A key without '=' maps to "", and a repeated key keeps its last value:
                    // "a=1&b&a=2" gives a=2 and b="".
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String header;
            // An empty line ends the head, and so does the end of the stream, since readLine then
            // returns "".
            while (!(header = readLine(in)).isEmpty()) {
                int colon = header.indexOf(':');
                // Lines with no colon, or with one at position 0, are skipped; a repeated header
                // keeps its last value.
                if (colon > 0) {
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
            }
            // Turns the end of the body into EOFException instead of -1 for array reads; the
            // single-byte read() is not wrapped and still returns -1.
            input = new FilterInputStream(in) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int read = super.read(b, off, len);
                    if (read < 0 && len > 0) throw new EOFException();
                    return read;
                }
            };
            return true;
        }

        private String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            // Reads byte by byte up to '\n' or end of stream, dropping every '\r', so CRLF and
            // bare LF both end a line.
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') line.write(c);
            }
            return line.toString("UTF-8");
        }
    }

    public class ClientHandler implements Runnable {
        public final Socket socket;

        public ClientHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Request request = new Request(socket);
            try {
                if (request.parse()) {
                    // From here handleRequest owns the request and must call respond on it;
                    // returning skips the close below.
                    handleRequest(request);
                    return;
                }
            } catch (IOException ignored) {
            }
            // Reached on a bad head or an IOException while parsing, closing the connection
            // without any answer.
            request.close();
        }
    }
}
