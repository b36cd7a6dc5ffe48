/*
 * Serves HTTP requests arriving at a local socket server on behalf of a web view, answering some
 * directly and forwarding the rest to the page's JavaScript. Paths in cachedData get their stored
 * text, paths in fileMap get their file, and paths in receiveSessions take an uploaded body into a
 * temp file. Other requests, and finished uploads, are described as XML, parked in pendingRequests
 * under a new counter and handed to the page through the host's handler. reset fails every parked
 * exchange and restarts the counter.
 */
package app.bridge.command;

import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.ACEng;

import app.bridge.MainController;
import app.host.AppHost;
import app.host.FileUtils;
import app.host.StringCipher;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebResourceServer extends SocketServer {
    public final WebView webView;
    public final AppHost host;
    /**
     * Last id handed out; it is incremented under counterLock, so the first request gets 1, and
     * reset sets it back to 0.
     */
    public int requestCounter = 0;
    public final int serverId;

    /**
     * Exchanges waiting for the page's answer, keyed by the counter sent to the page; reset
     * answers and clears them.
     */
    public final Map<Integer, Exchange> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Path to fixed text answered without involving the page; read through getCachedData under
     * cacheLock.
     */
    public final HashMap<String, String> cachedData = new HashMap<>();
    public final HashMap<String, File> fileMap = new HashMap<>();
    /**
     * Paths that accept an uploaded file instead of a normal request.
     */
    public final HashSet<String> receiveSessions = new HashSet<>();
    /**
     * Request id from the id header mapped to the uri and the arrival time in milliseconds, joined
     * by an underscore; a repeated id keeps only the newest.
     */
    public final Map<String, String> accessLog = new ConcurrentHashMap<>();
    public final HashMap<String, String> sentScripts = new HashMap<>();

    public final Object counterLock = new Object();
    public final Object cacheLock = new Object();

    public WebResourceServer(AppHost host, final WebView webView, int serverId) {
        super(serverId);
        this.host = host;
        this.webView = webView;
        this.serverId = serverId;
    }

    @Override
    public void handleRequest(final Exchange exchange) {
        final Request request = (Request) exchange;
        ByteArrayOutputStream out = null;
        try {
            final Map<String, String> reqHeader = request.headers;
            final Map<String, String> reqGet = request.params;
            // Drops the leading slash, so "/a/b" is looked up as "a/b"; an empty uri throws here
            // and becomes an error response.
            final String path = request.uri.substring(1);
            String paramXml;
            String headerXml;
            String uriXml;
            String dataXml;

            // storeRequestId swallows every failure, so a bad id header never stops the request.
            this.storeRequestId(path, reqHeader);

            // Lookup order matters: cached text wins over a mapped file, which wins over an upload
            // session.
            if (this.cachedData.containsKey(path)) {
                String data = getCachedData(path);
                Response response = new Response(Response.Status.OK, "text/plain", data);
                request.respond(response);

            } else if (this.fileMap.containsKey(path)) {
                File file = this.fileMap.get(path);
                Response response = serveFile(exchange, "", file, null);
                request.respond(response);

            } else if (this.receiveSessions.contains(path)) {
                // An upload needs method code 3 plus content-length and file-extension headers;
                // anything else is answered with an error.
                if (!(request.getMethod() == 3 && reqHeader.containsKey("content-length") && reqHeader.containsKey("file-extension"))) {
                    throw new Exception("Invalid receive file session!");
                }

                // An empty extension gives no suffix, while "png" gives ".png".
                String fileExtension = (reqHeader.get("file-extension").equals("")) ? "" : "."+reqHeader.get("file-extension");
                // The temp file's prefix is the current time in milliseconds, and it is created in
                // the folder that %TEMP% resolves to.
                File file = File.createTempFile(String.valueOf((new Date()).getTime()), fileExtension, FileUtils.resolvePath(((MainController) this.host).appConfig, "%TEMP%"));

                final FileOutputStream fos = new FileOutputStream(file);
                boolean isSuccess = false;
                try {
                    byte[] buffer = new byte[32 * 1024];
                    int bytesRecv = 0;
                    // Exactly content-length bytes are copied in chunks of at most 32 KiB, so
                    // 70000 bytes are read as 32768, 32768 and 4464. A non-numeric length throws,
                    // and the finally block still deletes the file.
                    int bytesRemain = Integer.valueOf(reqHeader.get("content-length"));
                    while (bytesRemain > 0) {
                        bytesRecv = (buffer.length < bytesRemain ? buffer.length : bytesRemain);
                        bytesRecv = request.input.read(buffer, 0, bytesRecv);
                        fos.write(buffer, 0, bytesRecv);
                        bytesRemain -= bytesRecv;
                    }
                    isSuccess = true;
                } catch (EOFException e) {
                    isSuccess = false;
                } finally {
                    fos.close();
                    if (!isSuccess) {
                        FileUtils.deleteRecursively(file);
                    }
                }

                if (isSuccess) {
                    // Every header, every query parameter and the path are HTML-encoded into XML
                    // for the page.
                    headerXml = "<headers>";
                    for (String key : reqHeader.keySet()) {
                        headerXml += "<header key='"+TextUtils.htmlEncode(key)+"' value='"+TextUtils.htmlEncode(reqHeader.get(key))+"'></header>";
                    }
                    headerXml += "</headers>";

                    paramXml = "<parameters>";
                    for (String key : reqGet.keySet()) {
                        paramXml += "<param key='"+TextUtils.htmlEncode(key)+"' value='"+TextUtils.htmlEncode(reqGet.get(key))+"'></param>";
                    }
                    paramXml += "</parameters>";

                    uriXml = "<uri>"+TextUtils.htmlEncode(path)+"</uri>";
                    // Unlike a normal request, an upload's body reaches the page as the temp
                    // file's URL path, not inline.
                    dataXml = "<filepath>"+FileUtils.toFileUrlPath(file)+"</filepath>";

                    // The counter is taken under the lock so concurrent requests never share an
                    // id, and the exchange is stored before the script is posted, so it is already
                    // waiting when the page answers.
                    final int counter;
                    synchronized (this.counterLock) {
                        counter = ++requestCounter;
                    }
                    this.pendingRequests.put(counter, exchange);

                    // The XML is encoded here and escaped again by buildRespondScript; the script
                    // is then posted through the host's handler, and this method returns with the
                    // exchange still unanswered.
                    final String encoded = TextCodec.encodeString(headerXml+paramXml+uriXml+dataXml);

                    ((MainController) this.host).handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Tells the page the server id, the JSON-quoted path and the
                                // counter that identifies the parked exchange.
                                webView.evaluateJavascript(
                                    JsBridgeScript.buildRespondScript(encoded)+
                                    "if (window.AbacusServerEngine.nativeAcceptServerFile) { AbacusServerEngine.nativeAcceptServerFile("+serverId+", "+new Gson().toJson(path)+", \""+counter+"\"); }", null);

                            } catch (final Exception ex) {
                                final Runnable responseFn = new Runnable() {
                                    @Override
                                    public void run() {
                                        Response response = createError(ex.toString());
                                        exchange.respond(response);
                                    }
                                };
                                // If the script cannot be run, the error answer is sent from the
                                // executor rather than from the posting thread.
                                executorHolder.executor.submit(responseFn);
                            }
                        }
                    });
                } else {
                    request.respond(createError("Incomplete file data !"));
                }

            } else {
                headerXml = "<headers>";
                for (String key : reqHeader.keySet()) {
                    headerXml += "<header key='"+TextUtils.htmlEncode(key)+"' value='"+TextUtils.htmlEncode(reqHeader.get(key))+"'></header>";
                }
                headerXml += "</headers>";

                paramXml = "<parameters>";
                for (String key : reqGet.keySet()) {
                    paramXml += "<param key='"+TextUtils.htmlEncode(key)+"' value='"+TextUtils.htmlEncode(reqGet.get(key))+"'></param>";
                }
                paramXml += "</parameters>";

                uriXml = "<uri>"+TextUtils.htmlEncode(path)+"</uri>";
                dataXml = "";

                // Only method codes 3 and 2 have their body read; other methods send an empty
                // requestdata element.
                if (request.getMethod() == 3 || request.getMethod() == 2) {
                    out = new ByteArrayOutputStream();
                    try {
                        byte[] data = new byte[32 * 1024];
                        int bytesRecv = 0;
                        // Without content-length, the body size falls back to what
                        // input.available() reports at this moment.
                        int bytesRemain = (reqHeader.containsKey("content-length") ? Integer.valueOf(reqHeader.get("content-length")) : request.input.available());
                        while (bytesRemain > 0) {
                            bytesRecv = (data.length < bytesRemain ? data.length : bytesRemain);
                            bytesRecv = request.input.read(data, 0, bytesRecv);
                            out.write(data, 0, bytesRecv);
                            bytesRemain -= bytesRecv;
                        }
                    } catch (EOFException ex) {
                        // A short body becomes an error response through the outer catch.
                        throw new Exception("Incomplete request data !");
                    }
                    // The body is decoded as UTF-8 and inserted into the XML without escaping.
                    dataXml = new String(out.toByteArray(),"UTF-8");
                    out.close();
                }
                dataXml = "<requestdata>"+dataXml+"</requestdata>";

                final int counter;
                synchronized (this.counterLock) {
                    counter = ++requestCounter;
                }
                this.pendingRequests.put(counter, exchange);

                final String encoded = TextCodec.encodeString(headerXml+paramXml+uriXml+dataXml);

                ((MainController) this.host).handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // nativeServerCallBack gets only the server id and the counter, while
                            // the request details travel through the nativeRespond element.
                            webView.evaluateJavascript(
                                JsBridgeScript.buildRespondScript(encoded)+
                                "if (window.AbacusServerEngine.nativeServerCallBack) { AbacusServerEngine.nativeServerCallBack("+serverId+", \""+counter+"\"); }", null);
                        } catch (final Exception ex) {
                            final Runnable responseFn = new Runnable() {
                                @Override
                                public void run() {
                                    Response response = createError(ex.toString());
                                    exchange.respond(response);
                                }
                            };
                            executorHolder.executor.submit(responseFn);
                        }
                    }
                });
            }

        } catch (Exception ex) {
            Response response = createError(ex.toString());
            request.respond(response);

        } finally {
            // Closes the body buffer on every path, including failures before its own close call.
            if (out != null) {
                try { out.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Decodes the id header with TextCodec, passes it through ACEng.DABM and then ACEng.DAMS2, and
     * keeps the second underscore-separated part as the request id. Any failure, such as a missing
     * part, is ignored so the request is served regardless.
     */
    public void storeRequestId(String uri, Map<String, String> header) {
        try {
            if (header.containsKey("id")) {
                byte[] idBytes = TextCodec.decode(header.get("id"));
                String key = StringCipher.cachedKey;
                String reqId = ACEng.DAMS2(new String(ACEng.DABM(idBytes), "UTF-8")).split("_")[1];
                this.accessLog.put(reqId, uri + "_" + (new Date()).getTime());
            }
        } catch (Throwable throwable) {}
    }

    public String getCachedData(String path) {
        synchronized (this.cacheLock) {
            return this.cachedData.get(path);
        }
    }

    /**
     * Restarts the counter at 0 and clears both logs under counterLock, then answers every parked
     * exchange with the same "Force close server !" error before emptying the map.
     */
    public void reset() {
        synchronized (this.counterLock) {
            this.requestCounter = 0;
            this.accessLog.clear();
            this.sentScripts.clear();
        }
        if (this.pendingRequests.size() > 0) {
            Response response = createError("Force close server !");
            for (Exchange exchange : this.pendingRequests.values()) {
                exchange.respond(response);
            }
        }
        this.pendingRequests.clear();
    }

    /**
     * Listener handed to serveFile; its constructor keeps neither argument.
     */
    public class ServerListener implements Events.Listener {
        public ServerListener(WebView webView, int serverId) {
        }
    }
}
