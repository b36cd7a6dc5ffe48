/*
 * Stand-in for the chat server that app.net.socket.SocketClient talks to (the real one can't be had).
 * A small relay on loopback speaking the same line format: each line is one JSON message, its UTF-8
 * bytes through ACEng.EABM, then TextCodec.encode, then ACEng.EAMS2 (decoded the reverse way).
 * It takes "subscribe" (user and last seq per room; answers with the newer messages and the status),
 * "send" (a message gets the room's next seq and is relayed to the room's subscribers; ack=true
 * records that the user has read up to that seq) and "heart". Pushes are "method: send" with
 * msg-list, msg-status-list (the receiver's last ack per room) and msg-last-ack-list (the lowest
 * last ack of the room's users per room). State lives in memory only.
 *
 * Run (needs the app's classes, Gson and the ACEng stand-in built by the pom into target/native):
 *   java -Djava.library.path=target/native -cp target/classes:<gson jar> stubs/chat/ChatRelay.java <port>
 */

import app.bridge.command.TextCodec;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import hk.com.torvoria.android.lib.ACEng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ChatRelay {
    static final Gson GSON = new Gson();
    static final Map<String, Room> rooms = new LinkedHashMap<>();

    static class Room {
        int seq = 0;
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Map<String, Integer> lastAck = new LinkedHashMap<>();
        final Set<Client> subscribers = new LinkedHashSet<>();

        int lastAllAck() {
            int min = seq;
            for (int ack : lastAck.values()) min = Math.min(min, ack);
            return min;
        }
    }

    static class Client implements Runnable {
        final Socket socket;
        String user = "";
        final Set<String> subscribed = new LinkedHashSet<>();

        Client(Socket socket) { this.socket = socket; }

        synchronized void write(Map<String, Object> msg) {
            try {
                String line = ACEng.EAMS2(String.valueOf(TextCodec.encode(ACEng.EABM(GSON.toJson(msg).getBytes(StandardCharsets.UTF_8)))));
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try { socket.close(); } catch (Exception ignored) { }
            synchronized (rooms) {
                for (Room room : rooms.values()) room.subscribers.remove(this);
            }
        }

        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String json = new String(ACEng.DABM(TextCodec.decode(ACEng.DAMS2(line.trim()).trim())), StandardCharsets.UTF_8);
                    Map<String, Object> msg = GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
                    handle(msg);
                }
            } catch (Exception e) {
                System.err.println("ChatRelay: " + e);
            } finally {
                close();
            }
        }

        void handle(Map<String, Object> msg) {
            String method = String.valueOf(msg.get("method"));
            synchronized (rooms) {
                if (method.equals("subscribe")) {
                    user = String.valueOf(msg.get("userUID"));
                    Map<String, Object> subscribe = (Map<String, Object>) msg.get("subscribe");
                    List<Map<String, Object>> newer = new ArrayList<>();
                    for (Map.Entry<String, Object> e : subscribe.entrySet()) {
                        Room room = room(e.getKey());
                        room.subscribers.add(this);
                        room.lastAck.putIfAbsent(user, 0);
                        subscribed.add(e.getKey());
                        int last = Integer.parseInt(String.valueOf(e.getValue()));
                        for (Map<String, Object> m : room.messages) {
                            Map<String, Object> headers = (Map<String, Object>) m.get("headers");
                            if (Integer.parseInt((String) headers.get("seq")) > last) newer.add(m);
                        }
                    }
                    write(push(newer, subscribed));
                } else if (method.equals("send")) {
                    String roomId = String.valueOf(msg.get("roomID"));
                    String from = String.valueOf(msg.get("_from"));
                    Room room = room(roomId);
                    List<Map<String, Object>> list = new ArrayList<>();
                    if (Boolean.parseBoolean(String.valueOf(msg.get("ack")))) {
                        int seq = Integer.parseInt(String.valueOf(msg.get("message")));
                        room.lastAck.put(from, Math.max(room.lastAck.getOrDefault(from, 0), Math.min(seq, room.seq)));
                    } else {
                        room.seq++;
                        Map<String, Object> headers = new LinkedHashMap<>(msg);
                        headers.remove("method");
                        headers.remove("message");
                        headers.put("seq", String.valueOf(room.seq));
                        headers.put("time", String.valueOf(System.currentTimeMillis()));
                        Map<String, Object> stored = new LinkedHashMap<>();
                        stored.put("headers", headers);
                        stored.put("message", String.valueOf(msg.get("message")));
                        room.messages.add(stored);
                        room.lastAck.put(from, room.seq);
                        list.add(stored);
                    }
                    for (Client c : new ArrayList<>(room.subscribers)) {
                        c.write(c.push(list, java.util.Collections.singleton(roomId)));
                    }
                }
                // "heart" only keeps the connection alive.
            }
        }

        Map<String, Object> push(List<Map<String, Object>> list, Set<String> roomIds) {
            Map<String, String> status = new LinkedHashMap<>();
            Map<String, String> lastAll = new LinkedHashMap<>();
            for (String id : roomIds) {
                Room room = room(id);
                status.put(id, String.valueOf(room.lastAck.getOrDefault(user, 0)));
                lastAll.put(id, String.valueOf(room.lastAllAck()));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("method", "send");
            out.put("msg-list", list);
            out.put("msg-status-list", status);
            out.put("msg-last-ack-list", lastAll);
            return out;
        }
    }

    static Room room(String id) {
        return rooms.computeIfAbsent(id, k -> new Room());
    }

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ChatRelay listening on " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Thread t = new Thread(new Client(server.accept()));
            t.setDaemon(true);
            t.start();
        }
    }
}
