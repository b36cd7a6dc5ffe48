/*
 * Runs a line-based socket connection whose messages are JSON maps carried through ACEng and
 * TextCodec. The constructor connects, starts this object's read loop on one executor and a
 * heartbeat loop on the other. Both the heartbeat and sendMessage go through send. Incoming lines
 * are decoded and passed to the listener. close shuts down both executors and the socket; send
 * calls it on any failure, and run calls it when reading ends.
 */
package app.net.socket;

import com.google.gson.Gson;

import app.bridge.command.TextCodec;
import app.bridge.SocketClientListener;

import hk.com.torvoria.android.lib.ACEng;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient implements Runnable {
  public interface Listener extends SocketClientListener {
  }

  public final Listener listener;
  public final Socket socket;
  public final BufferedReader reader;
  public final BufferedOutputStream writer;
  /**
   * Despite its name, this executor runs the read loop in run, submitted by the constructor.
   */
  public final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
  public final ExecutorService heartbeatExecutor = Executors.newSingleThreadExecutor();
  public SocketClient(String host, int port, Listener listener) throws IOException {
    this.listener = listener;
    this.socket = new Socket(host, port);
    this.reader = new BufferedReader(new InputStreamReader(new DataInputStream(this.socket.getInputStream())));
    this.writer = new BufferedOutputStream(new DataOutputStream(this.socket.getOutputStream()));
    // The connection is already open here, so reading begins as soon as the constructor returns.
    this.sendExecutor.submit(this);
    this.heartbeatExecutor.submit(
      new Runnable() {
        @Override
        public void run() {
          // 心跳
          while (true) {
            try {
              Map<String, String> dataMap = new LinkedHashMap<>();
              dataMap.put("method", "heart");
              Gson gson = new Gson();
              String dataStr = gson.toJson(dataMap);
              send(dataStr);
              // Sends {"method":"heart"} every 60 seconds; the interrupt from shutdownNow lands in
              // this sleep or send and breaks the loop.
              Thread.sleep(60 * 1000);
            } catch (Throwable e) {
              break;
            }
          }
        }
      });
  }

  public void close() {
    try {
      // shutdownNow interrupts both loops before the socket and streams are closed.
      this.sendExecutor.shutdownNow();
      this.heartbeatExecutor.shutdownNow();
      if (this.socket != null && !this.socket.isClosed()) {
        this.socket.close();
      }
      if (this.reader != null) {
        this.reader.close();
      }
      if (this.writer != null) {
        this.writer.close();
      }
    } catch (IOException ignored) {
    }
  }

  // 传递我的消息
  public void sendMessage(String roomID, String from, boolean ack, String message, String title, String decryptedMsg) {
    // A LinkedHashMap keeps the JSON keys in insertion order, and ack is sent as the string "true"
    // or "false".
    Map<String, String> dataMap = new LinkedHashMap<>();
    dataMap.put("method", "send");
    dataMap.put("roomID", roomID);
    dataMap.put("_from", from);
    dataMap.put("ack", String.valueOf(ack));
    dataMap.put("message", message);
    dataMap.put("title", title);
    dataMap.put("decryptedMsg", decryptedMsg);
    Gson gson = new Gson();
    String dataStr = gson.toJson(dataMap);
    this.send(dataStr);
  }

  /**
   * UTF-8 bytes pass through ACEng.EABM, then TextCodec.encode, then ACEng.EAMS2. A trailing
   * newline lets the peer split messages by line.
   */
  public final void send(String data) {
    try {
      // A closed socket sends nothing and notifies the listener instead.
      if (!this.socket.isClosed()) {
        String encoded = String.valueOf(TextCodec.encode(ACEng.EABM(data.getBytes("UTF-8"))));
        this.writer.write((ACEng.EAMS2(encoded) + "\n").getBytes("UTF-8"));
        this.writer.flush();
      } else {
        this.listener.onSocketClosed();
      }
    } catch (Throwable e) {
      // Any failure closes the whole client.
      e.printStackTrace();
      this.close();
    }
  }

  public void run() {
    try {
      String data;
      // Each line is decoded with ACEng.DAMS2, then TextCodec.decode, then ACEng.DABM. A line
      // that fails to decode or to be handled is reported and skipped; a read failure ends the loop.
      while ((data = this.reader.readLine()) != null) {
        try {
          // 解密
          data = new String(ACEng.DABM(TextCodec.decode(ACEng.DAMS2(data.trim()).trim())), "UTF-8");
          this.listener.onMessage(this, data);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception ignored) {
    } finally {
      // Runs on end of stream or on a read error, so the heartbeat also stops when the peer
      // disconnects.
      this.close();
    }
  }
}
