package app.bridge;

import app.bridge.command.CommandAbortedException;
import app.bridge.command.CommandException;
import app.bridge.command.CommandFailedException;
import app.bridge.command.MessageException;
import app.bridge.command.ProgressListener;
import app.bridge.command.ServerException;
import app.host.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The client for the server that the configuration names (AppConfig.domain).
 */
public class HttpClient {
    /** Set by AppConfig.loadConfiguration: true for a config read from init.xml. */
    public static boolean useHttps = false;
    /** "Phone" or "Tablet", app name and version, Android release (";"-joined); set by configureDisplay. */
    public static String osDetails = "";

    public final AppConfig config;

    public HttpClient(AppConfig config) {
        this.config = config;
    }

    // ---- requests
    /** A path on the backend that the config's domain names; http(s) URLs are kept as they are. */
    public String buildUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return (useHttps ? "https://" : "http://") + config.domain + "/" + path;
    }

    /** Opens a connection that carries the user token ("id") and the device details. */
    public HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", osDetails);
        String token = config.generateToken();
        if (!token.equals("")) {
            connection.setRequestProperty("id", token);
        }
        return connection;
    }

    /**
     * The reply's status: a failed connection throws CommandException, 401 MessageException (the
     * user token is refused), any other error status ServerException.
     */
    public static void checkReply(HttpURLConnection connection) throws Exception {
        int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException ex) {
            throw new CommandException("Unable to connect to the server ! " + ex.getMessage());
        }
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new MessageException("Invalid user token !");
        }
        if (code >= 400) {
            throw new ServerException("Server error " + code + ": " + connection.getURL().getPath());
        }
    }

    /** GET when body is null, else POST of body; answers the reply as UTF-8 text. */
    public String request(String url, byte[] body, String contentType) throws Exception {
        HttpURLConnection connection = open(url, body == null ? "GET" : "POST");
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                try {
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                } catch (IOException ex) {
                    throw new CommandException("Unable to connect to the server ! " + ex.getMessage());
                }
            }
            checkReply(connection);
            return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads url into target through a sibling ".download" file, reporting percent done; a
     * cancelled listener stops it with CommandAbortedException and leaves target untouched.
     */
    public void download(String url, File target, ProgressListener listener) throws Exception {
        HttpURLConnection connection = open(url, "GET");
        File part = new File(target.getPath() + ".download");
        try {
            checkReply(connection);
            long length = connection.getContentLengthLong();
            target.getAbsoluteFile().getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(part);
            } catch (IOException ex) {
                throw new CommandFailedException("Unable to write " + target.getName() + " ! " + ex.getMessage());
            }
            try {
                copy(in, out, length, listener, "Unable to write " + target.getName() + " ! ");
            } finally {
                out.close();
                in.close();
            }
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new CommandFailedException("Unable to write " + target.getName() + " !");
            }
            listener.reportProgress(100);
        } finally {
            part.delete();
            connection.disconnect();
        }
    }

    /**
     * Posts the file's bytes as the body (with its extension in "file-extension", as the app's
     * own receiving server asks), reporting percent sent; answers the reply as UTF-8 text.
     */
    public String upload(String url, File file, ProgressListener listener) throws Exception {
        HttpURLConnection connection = open(url, "POST");
        try {
            String name = file.getName();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("file-extension", name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1));
            long length = file.length();
            connection.setFixedLengthStreamingMode(length);
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = connection.getOutputStream();
                copy(in, out, length, listener, null);
                out.close();
            } catch (IOException ex) {
                throw new CommandException("Unable to connect to the server ! " + ex.getMessage());
            } finally {
                in.close();
            }
            checkReply(connection);
            String reply = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            listener.reportProgress(100);
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in to out, reporting percent done of length (up to 99); a cancelled listener stops it
     * with CommandAbortedException. With writeError, a failed write throws CommandFailedException
     * with that text before the cause's message; without it the IOException passes up.
     */
    static void copy(InputStream in, OutputStream out, long length, ProgressListener listener, String writeError) throws Exception {
        byte[] buffer = new byte[0x8000];
        long done = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            if (listener.isCancelled()) {
                throw new CommandAbortedException();
            }
            try {
                out.write(buffer, 0, len);
            } catch (IOException ex) {
                if (writeError == null) {
                    throw ex;
                }
                throw new CommandFailedException(writeError + ex.getMessage());
            }
            done += len;
            if (length > 0) {
                listener.reportProgress((int) (done * 99 / length));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[0x8000];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
