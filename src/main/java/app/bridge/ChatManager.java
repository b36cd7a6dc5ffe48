/*
 * Keeps per-user chat state for the web pages: one socket connection, a per-room status map
 * persisted in ack.dat, and per-room message cache files under baseDir/chat/<user>. Work queued by
 * connectAsync and incoming socket messages runs on a single-thread executor, so those state
 * changes run one at a time. The bind, viewer and send methods run on the caller's thread and lock
 * the view collections. Each incoming "send" batch is appended to the room caches, unread and ack
 * counters are recomputed, ack.dat is rewritten, read acks go out, and bound or listening WebViews
 * get ChatReceiveTask or ChatStatusTask posts. load() must have run before ensureRoom,
 * storeMessage or getStatusJson, since they dereference roomData.
 */
package app.bridge;

import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hk.com.torvoria.android.lib.ACEng;

import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;
import app.host.AppHost;
import app.host.ErrorReporter;
import app.host.FileUtils;
import app.net.socket.SocketClient;
import app.util.JsScriptBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatManager {
    /**
     * Maps each WebView to the room it currently shows. storeMessage pushes new messages only to
     * views bound to that message's room, and sendPendingAcks acks only these rooms. Most accesses
     * synchronize on this map.
     */
    public final HashMap<WebView, String> viewRooms = new HashMap<>();
    /**
     * WebViews that receive the full encoded status JSON after each incoming batch.
     */
    public final HashSet<WebView> viewers = new HashSet<>();
    public SocketClient connection = null;
    public File dataDir = null;
    /**
     * Id of the user whose data is loaded; empty means none, so a connectAsync with any non-empty
     * user id triggers load().
     */
    public String userId = "";
    /**
     * Raw pipe-separated params from the last user switch, reused by connect(). Fields read: 0
     * user id, 1 data path, 2 host, 3 port, 6 encoded subscribe-list JSON.
     */
    public String connectArgs = "";
    /**
     * Room id to room map with string values "seq" (last stored sequence), "unread", optional
     * "lastAck" and "lastAllAck", and a "msg-status-list" keyed "msg-<seq>" holding sender, ack
     * flag and the entry's offset and len in <roomId>.dat.
     */
    public Map<String, Object> roomData;
    /**
     * Host captured by connectAsync and later used to post UI work from socket callbacks and
     * connect().
     */
    public AppHost resultSink = null;
    public final List<String> subscribedRooms = new ArrayList<>();
    /**
     * A single worker thread, so connect jobs and incoming message batches run one at a time in
     * submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Decodes JSON objects into Map<String,Object>. With Gson defaults, numbers would decode as
     * Double, while this class stores counters as strings and parses them with Integer.valueOf.
     */
    public final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
    public static ChatManager instance;

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * Parses the params on the calling thread and queues the user switch on the executor. It
     * returns null because the reply is posted later by the queued job. fields[1] is resolved
     * against the app config and fields[6] is decoded and parsed as the subscribe list; fewer than
     * seven fields throws here, before anything is queued.
     */
    public Runnable connectAsync(final AppHost host, final WebView webView, final JsBridgeScript request) {
        resultSink = host;
        final String[] fields = request.params.split("\\|");
        final String userUID = fields[0];
        final File dataPath = FileUtils.resolvePath(((MainController) host).appConfig, fields[1]);
        final Map<String, Object> subscribeList = new Gson().fromJson(TextCodec.decodeString(fields[6]), mapType);

        Runnable connectJob = new Runnable() {
            @Override
            public void run() {
                Runnable task;
                try {
                    // For the same user, the state is kept and only the current status is
                    // returned. A different user drops the socket and all view and room state
                    // before the new user's data is loaded.
                    if (!userUID.equals(userId)) {
                        //User changed -> disconnect -> clear cache
                        disconnect();
                        viewRooms.clear();
                        viewers.clear();
                        subscribedRooms.clear();
                        roomData = null;
                        dataDir = null;
                        userId = "";
                        connectArgs = "";
                        // Remembered so connect() can later read host and port from the same
                        // params.
                        connectArgs = request.params;
                        load(dataPath, userUID, subscribeList);
                    }

                    //Build the callback result
                    String successString = "true|" + TextCodec.encodeString(getStatusJson());
                    task = ((MainController) host).buildRunnable(webView, request, successString);
                } catch (Exception ex) {
                    task = new ErrorReporter(ex, host, webView, request);
                }
                ((MainController) host).runOnUi(task);
            }
        };

        executor.submit(connectJob);
        return null;
    }

    /**
     * Points dataDir at baseDir/chat/<userUID>. It restores roomData from ack.dat, passing the
     * bytes through ACEng.DABM and parsing them as UTF-8 JSON, or starts empty when the read
     * returns null. It then adds an empty room for each subscribed id not yet present.
     */
    public final void load(File baseDir, String userUID, Map<String, Object> subscribeList) throws UnsupportedEncodingException {
        userId = userUID;
        dataDir = new File(baseDir, JsScriptBuilder.concat("chat/", userUID));
        byte[] cipher = FileUtils.readFileBytes(new File(dataDir, "ack.dat"));
        roomData = cipher == null ? new LinkedHashMap<>() : new Gson().fromJson(new String(ACEng.DABM(cipher), "UTF-8"), mapType);
        for (String roomId : subscribeList.keySet()) {
            ensureRoom(roomId);
        }
    }

    /**
     * For each room shown in a bound view, it scans from seq down to lastAck (exclusive) for the
     * newest cached message sent by someone else and acks that sequence. E.g. seq 12 and lastAck
     * 9, with msg-12 from self and msg-11 from another user: ack "11" is sent. Nothing is sent
     * when all cached messages in that range are the user's own.
     */
    public final void sendPendingAcks() {
        synchronized (viewRooms) {
            for (String roomId : viewRooms.values()) {
                Map<String, Object> room = (Map<String, Object>) roomData.get(roomId);
                Map<String, Object> statusList = (Map<String, Object>) room.get("msg-status-list");
                int lastSeq = Integer.valueOf(room.get("seq").toString());
                int lastAck = room.get("lastAck") == null ? 0 : Integer.valueOf(room.get("lastAck").toString());
                int ackSeq = 0;
                for (; lastSeq > lastAck; lastSeq--) {
                    String msgId = "msg-" + lastSeq;
                    Map<String, Object> msg = (Map<String, Object>) statusList.get(msgId);
                    // The server may have delivered only the newer messages; those not cached are skipped.
                    if (msg == null) {
                        continue;
                    }
                    Object from = msg.get("_from");

                    if (!from.equals(userId)) {
                        // Recovers the number from the key; it equals lastSeq at this point.
                        ackSeq = Integer.valueOf(msgId.replace("msg-", ""));
                        break;
                    }
                }

                if (ackSeq > 0) {
                    String ackId = String.valueOf(ackSeq);
                    // The sequence number is passed as both message and title, with the ack flag
                    // set.
                    connection.sendMessage(roomId, userId, true, ackId, ackId, "");
                }
            }
        }
    }

    /**
     * A socket closed by the server still leaves connection non-null until disconnect() runs,
     * which is why the closed state is checked too.
     */
    public final boolean isConnected() {
        return connection != null && !connection.socket.isClosed();
    }

    /**
     * New rooms get seq and unread "0" and an empty status list. Existing rooms are left
     * untouched, so repeated subscriptions keep their counters.
     */
    public final synchronized void ensureRoom(String roomId) {
        if (!roomData.containsKey(roomId)) {
            Map<String, Object> room = new LinkedHashMap<>();
            room.put("seq", "0");
            room.put("unread", "0");
            room.put("msg-status-list", new LinkedHashMap<String, Object>());
            roomData.put(roomId, room);
        }
    }

    /**
     * Appends headers and raw text, as JSON passed through ACEng.EABM, to dataDir/<roomId>.dat and
     * records the offset and length under msg-<seq>. It then sets the room's seq and posts the
     * plain JSON to each view bound to this room. The room must already be in roomData, otherwise
     * room.get throws.
     */
    public final synchronized void storeMessage(String roomId, Map<String, Object> msg, String raw) throws UnsupportedEncodingException {
        String seq = msg.get("seq").toString();
        String msgId = JsScriptBuilder.concat("msg-", seq);

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("headers", msg);
        item.put("message", raw);
        String json = new Gson().toJson(item);
        byte[] plain = json.getBytes("UTF-8");
        byte[] cipher = ACEng.EABM(plain);

        File cacheFile = new File(dataDir, JsScriptBuilder.concat(roomId, ".dat"));
        // The offset is the file length before appending, so entries sit back to back: e.g. an
        // empty file gets an entry at 0 of length 96, and the next entry starts at 96.
        int offset = (int) cacheFile.length();
        int len = cipher.length;
        FileUtils.writeBytes(cacheFile, cipher, true);

        Map<String, Object> room = (Map<String, Object>) roomData.get(roomId);
        Map<String, Object> msgStatus = (Map<String, Object>) room.get("msg-status-list");
        // seq is overwritten with each stored message's value, so after a batch it holds the last
        // one stored.
        room.put("seq", seq);

        if (!msgStatus.containsKey(msgId)) {
            msgStatus.put(msgId, new LinkedHashMap<>());
        }

        Map<String, Object> status = (Map<String, Object>) msgStatus.get(msgId);
        status.put("_from", msg.get("_from"));
        // The flag is reset to false even when the entry already existed.
        status.put("ack", false);
        status.put("offset", String.valueOf(offset));
        status.put("len", String.valueOf(len));

        synchronized (viewRooms) {
            for (WebView view : viewRooms.keySet()) {
                String currentRoomId = viewRooms.get(view);
                String base64 = TextCodec.encodeString(json);
                if (currentRoomId.equals(roomId)) {
                    ((MainController) resultSink).runOnUi(new ChatReceiveTask(this, base64, view));
                }
            }
        }
    }

    /**
     * Socket callbacks. A closed socket drops the connection. Each incoming frame is parsed on the
     * calling thread and handled on the executor, serially with connect jobs. Only method "send"
     * is handled; other methods do nothing. Any exception is printed, and the remaining steps of
     * that batch are skipped.
     */
    public final SocketClient.Listener messageListener = new SocketClient.Listener() {
        @Override
        public void onSocketClosed() {
            disconnect();
        }

        @Override
        public void onMessage(SocketClient client, String message) {
            final Map<String, Object> map = new Gson().fromJson(message, mapType);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        switch (map.get("method").toString()) {
                            case "send":
                                // Messages are stored first so that each room's seq is current
                                // before unread counts are recomputed below.
                                for (Map<String, Object> m : (List<Map<String, Object>>) map.get("msg-list")) {
                                    Map<String, Object> headers = (Map<String, Object>) m.get("headers");
                                    String message = m.get("message").toString();
                                    storeMessage(headers.get("roomID").toString(), headers, message);
                                }

                                Map<String, Object> statusList = (Map<String, Object>) map.get("msg-status-list");
                                for (String roomId : statusList.keySet()) {
                                    // Values must be JSON strings; a numeric value fails this cast
                                    // and aborts the batch.
                                    int lastAck = Integer.valueOf((String) statusList.get(roomId));
                                    updateUnread(roomId, lastAck);
                                }

                                // Stored per room as lastAllAck; the room must already exist,
                                // otherwise room.put throws.
                                Map<String, Object> lastAllAckList = (Map<String, Object>) map.get("msg-last-ack-list");
                                for (String roomId : lastAllAckList.keySet()) {
                                    int lastAllAck = Integer.valueOf((String) lastAllAckList.get(roomId));
                                    Map<String, Object> room = (Map<String, Object>) roomData.get(roomId);
                                    room.put("lastAllAck", String.valueOf(lastAllAck));
                                }

                                // ack.dat is rewritten in full (append false) after every batch,
                                // and load() reads it back on the next user switch or connect.
                                byte[] cipher = ACEng.EABM(new Gson().toJson(roomData).getBytes("UTF-8"));
                                FileUtils.writeBytes(new File(dataDir, "ack.dat"), cipher, false);

                                sendPendingAcks();
                                String base64 = TextCodec.encodeString(getStatusJson());

                                synchronized (viewers) {
                                    for (WebView view : viewers) {
                                        ((MainController) resultSink).runOnUi(new ChatStatusTask(ChatManager.this, base64, view));
                                    }
                                }

                                break;
                            default:
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Builds {roomId: {unread, lastAck, lastAllAck}}, reporting missing counters as "0"; roomData
     * must be loaded.
     */
    public final synchronized String getStatusJson() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String roomId : roomData.keySet()) {
            Map<String, Object> item = (Map<String, Object>) roomData.get(roomId);
            Map<String, String> status = new LinkedHashMap<>();
            status.put("unread", item.get("unread").toString());
            status.put("lastAck", item.get("lastAck") == null ? "0" : item.get("lastAck").toString());
            status.put("lastAllAck", item.get("lastAllAck") == null ? "0" : item.get("lastAllAck").toString());
            result.put(roomId, status);
        }
        return new Gson().toJson(result);
    }

    /**
     * Records the server's lastAck, creating the room if needed. It then counts cached messages
     * from other users with sequence above lastAck and up to seq. E.g. seq 10 and lastAck 7, with
     * msg-8..10 cached and msg-9 from self: unread becomes 2.
     */
    public final synchronized void updateUnread(String roomId, int lastAck) {
        ensureRoom(roomId);
        Map<String, Object> room = (Map<String, Object>) roomData.get(roomId);
        room.put("lastAck", String.valueOf(lastAck));
        Map<String, Object> msgStatus = (Map<String, Object>) room.get("msg-status-list");
        int seq = Integer.valueOf(room.get("seq").toString());
        int ack = room.get("lastAck") == null ? 0 : Integer.valueOf(room.get("lastAck").toString());
        int unread = 0;

        // Missing entries are skipped, so gaps in the cache lower the count instead of failing.
        for (int i = seq; i > ack; i--) {
            String msg = "msg-" + i;
            if (!msgStatus.containsKey(msg)) {
                continue;
            }
            Map<String, Object> status = (Map<String, Object>) msgStatus.get(msg);
            Object from = status.get("_from");

            if (!from.equals(userId)) {
                unread++;
            }
        }
        room.put("unread", String.valueOf(unread));
    }

    /**
     * Reconnects from connectArgs. It returns false when none are stored, on any failure, or when
     * a connection already exists for another user, and returns true at once when the same user is
     * connected. Otherwise it reloads the user's data, opens a SocketClient and sends a subscribe
     * request with each subscribed room's stored seq.
     */
    public final boolean connect() {
        if (!connectArgs.equals("")) {
            String[] fields = connectArgs.split("\\|");
            String userId = fields[0];
            File dataPath = FileUtils.resolvePath(((MainController) resultSink).appConfig, fields[1]);
            String host = fields[2];
            int port = Integer.valueOf(fields[3]);
            Map<String, Object> subscribeList = new Gson().fromJson(TextCodec.decodeString(fields[6]), mapType);
            // Compares against the field, because the local userId shadows it.
            if (userId.equals(this.userId) && connection != null) {
                return true;
            }

            try {
                if (connection != null) {
                    return false;
                }

                subscribedRooms.clear();
                load(dataPath, userId, subscribeList);

                //Connect
                connection = new SocketClient(host, port, messageListener);
                Map<String, String> subscribe = new LinkedHashMap<>();
                for (String roomId : subscribeList.keySet()) {
                    subscribedRooms.add(roomId);
                    Map<String, Object> item = (Map<String, Object>) roomData.get(roomId);
                    int seq = Integer.valueOf(item.get("seq").toString());
                    // E.g. {"room1":"12","room2":"0"} for a room at seq 12 and a newly created
                    // room.
                    subscribe.put(roomId, seq + "");
                }

                Map<String, Object> subscribeRequest = new LinkedHashMap<>();
                subscribeRequest.put("method", "subscribe");
                subscribeRequest.put("userUID", this.userId);
                subscribeRequest.put("subscribe", subscribe);
                connection.send(new Gson().toJson(subscribeRequest));
                System.out.println("connected");
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Only the socket and the subscribed list are reset; loaded room data and view bindings stay.
     * Any failure still leaves connection null, so a later connect() is not blocked.
     */
    public final void disconnect() {
        try {
            if (connection != null) {
                connection.close();
                System.out.println("disconnect");
            }

            subscribedRooms.clear();
            connection = null;
        } catch (Throwable unused) {
            connection = null;
        }
    }

    /**
     * Binds the WebView to the room in fields[0], replacing any earlier room for that view.
     */
    public Runnable bindView(final AppHost host, final WebView webView, final JsBridgeScript request) {
        String[] fields = request.params.split("\\|");
        String roomId = fields[0];

        synchronized (viewRooms) {
            viewRooms.put(webView, roomId);
        }

        return ((MainController) host).buildRunnableWithSuffix(webView, request, "true", "");
    }

    /**
     * Registers the view for status broadcasts and answers at once with the current encoded
     * status.
     */
    public Runnable addViewer(final AppHost host, final WebView webView, final JsBridgeScript request) {
        synchronized (viewers) {
            viewers.add(webView);
        }

        String base64 = TextCodec.encodeString(getStatusJson());
        return ((MainController) host).buildRunnableWithSuffix(webView, request, base64, "");
    }

    /**
     * Params are roomId|from|header|ack|message|title|decrypted. If the socket is absent or
     * closed, it reconnects first and throws IllegalStateException when that fails, so the bridge
     * reply is built only after a send attempt.
     */
    public Runnable sendMessage(AppHost host, WebView webView, JsBridgeScript request) {
        String[] fields = request.params.split("\\|");
        String roomId = fields[0];
        String from = fields[1];
        String header = fields[2];
        boolean ack = Boolean.parseBoolean(fields[3]);
        String message = fields[4];
        String title = fields[5];
        String decryptedMsg = fields[6];

        if (!isConnected()) {
            disconnect();
            if (!connect()) {
                throw new IllegalStateException("Chat server is not reachable !");
            }
        }

        connection.sendMessage(roomId, from, ack, message, title, decryptedMsg);
        return ((MainController) host).buildRunnableWithSuffix(webView, request, "true", "");
    }

    /**
     * Removes the view's room binding so it stops getting pushed messages and room acks.
     */
    public Runnable unbindView(AppHost host, WebView webView, JsBridgeScript request) {
        request.params.split("\\|");

        synchronized (viewRooms) {
            viewRooms.remove(webView);
        }

        return ((MainController) host).buildRunnableWithSuffix(webView, request, "true", "");
    }

    /**
     * Stops status broadcasts to this view.
     */
    public Runnable removeViewer(AppHost host, WebView webView, JsBridgeScript request) {
        request.params.split("\\|");

        synchronized (viewers) {
            viewers.remove(webView);
        }
        return ((MainController) host).buildRunnableWithSuffix(webView, request, "true", "");
    }
}
