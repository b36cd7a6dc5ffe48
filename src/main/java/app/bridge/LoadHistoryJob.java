/*
 * Runnable that reads one page of cached history for a room and returns it as an encoded JSON
 * array of message JSON strings, newest first. It reads ChatManager's roomData, dataDir and userId
 * directly, so that user's data must already be loaded. It may send one read ack over
 * ChatManager's connection. The result, or an ErrorReporter on failure, is posted through runOnUi.
 */
package app.bridge;

import android.webkit.WebView;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.ACEng;

import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;
import app.host.AppHost;
import app.host.ErrorReporter;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadHistoryJob implements Runnable {
    public final ChatManager chatManager;
    public final JsBridgeScript request;
    public final AppHost host;
    public final WebView webView;

    @Override
    public void run() {
        Runnable task;

        try {
            String[] fields = request.params.split("\\|");
            String roomId = fields[0];
            // A negative fields[1] asks for the newest page, starting at the room's seq; otherwise
            // the page ends just below the given sequence.
            int seq = Integer.valueOf(fields[1]);
            Map<String, Object> room = (Map<String, Object>)this.chatManager.roomData.get(roomId);
            Map<String, Object> statusList = (Map<String, Object>)room.get("msg-status-list");
            List<String> result = new ArrayList<>();
            File cacheFile = new File(this.chatManager.dataDir, roomId + ".dat");
            int to = seq < 0 ? Integer.valueOf(room.get("seq").toString()) : seq - 1;
            int from = to - 30;
            int ack = room.get("lastAck") == null ? 0 : Integer.valueOf(room.get("lastAck").toString());
            // The window is (from, to]: normally 30 messages, widened to 6 below lastAck when
            // lastAck is lower. E.g. with to 100 and lastAck 95, from is 70 and 71..100 are read;
            // with lastAck 50, from becomes 44 and 45..100 are read.
            if (from > ack) {
                from = ack - 6;
            }

            // Clamped so that short rooms are read down to msg-1.
            if (from < 0) {
                from = 0;
            }

            // Only a request for the newest page may send a read acknowledgement
            boolean autoAck = seq >= 0;

            for(int i = to; i > from; --i) {
                String msg = "msg-" + i;
                if (statusList.containsKey(msg)) {
                    Map<String, Object> status = (Map)statusList.get(msg);
                    String sender = status.get("_from").toString();
                    int offset = Integer.valueOf(status.get("offset").toString());
                    int len = Integer.valueOf(status.get("len").toString());

                    byte[] cipher;
                    // Each entry is read back from <roomId>.dat by its stored offset and length.
                    try (RandomAccessFile raf = new RandomAccessFile(cacheFile, "rw")) {
                        cipher = new byte[len];
                        raf.seek(offset);
                        raf.readFully(cipher);
                    }

                    byte[] plain = ACEng.DABM(cipher);
                    String json = new String(plain, "UTF-8");
                    // When allowed, only the newest message from another user above lastAck is
                    // acked, since the loop runs downward and autoAck is set right after.
                    if (!sender.equals(this.chatManager.userId) && !autoAck && i > ack) {
                        String ackId = msg.replaceAll("msg-", "");
                        this.chatManager.connection.sendMessage(roomId, this.chatManager.userId, true, ackId, ackId, "");
                        autoAck = true;
                    }

                    result.add(json);
                }
            }

            String base64 = TextCodec.encodeString((new Gson()).toJson(result));
            task = ((MainController)this.host).buildRunnable(this.webView, this.request, base64);
        } catch (Exception ex) {
            task = new ErrorReporter(ex, this.host, this.webView, this.request);
        }

        ((MainController)this.host).runOnUi(task);
    }

    public LoadHistoryJob(ChatManager chatManager, JsBridgeScript request, AppHost host, WebView webView) {
        this.chatManager = chatManager;
        this.request = request;
        this.host = host;
        this.webView = webView;
    }
}
