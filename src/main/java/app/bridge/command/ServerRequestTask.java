/*
 * Completes one waiting HTTP exchange with an answer the page supplied: an error, a file or plain
 * text. Any exception while reading args or serving the file is turned into an error response sent
 * to the same exchange.
 */
package app.bridge.command;

import java.io.File;

import app.bridge.MainController;
import app.host.FileUtils;

public class ServerRequestTask implements Runnable {
    public final String[] args;
    public final WebResourceServer server;
    public final SocketServer.Exchange callback;

    public ServerRequestTask(WebResourceServer server, String[] args, SocketServer.Exchange callback) {
        this.server = server;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // args[2] to args[4] hold the error flag, the file flag and the data, and args[5] the
            // MIME type, read only for files; any text other than "true" counts as false.
            Boolean isError = Boolean.parseBoolean(args[2]);
            Boolean isFile = Boolean.parseBoolean(args[3]);
            String data = args[4];

            SocketServer.Response response;
            if (isError) {
                response = this.server.createError(data);

            } else {
                if (isFile) {
                    String mimeType = args[5];
                    // For files, data is a path resolved through the app config before serving.
                    File file = FileUtils.resolvePath(((MainController) this.server.host).appConfig, data);
                    response = this.server.serveFile(callback, mimeType, file, this.server.new ServerListener(this.server.webView, this.server.serverId));
                } else {
                    response = new SocketServer.Response(SocketServer.Response.Status.OK, "text/plain", data);
                }
            }
            callback.respond(response);

        } catch (Exception ex) {
            SocketServer.Response response = this.server.createError(ex.toString());
            callback.respond(response);
        }
    }
}
