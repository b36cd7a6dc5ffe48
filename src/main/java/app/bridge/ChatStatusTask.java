package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;

/**
 * Hands the chat status (encoded JSON of unread, lastAck and lastAllAck per room) to a page that
 * attached a status listener. Post it to the UI thread.
 */
public class ChatStatusTask implements Runnable {
    public final ChatManager chatManager;
    public final String status;
    public final WebView webView;

    public ChatStatusTask(ChatManager chatManager, String status, WebView webView) {
        this.chatManager = chatManager;
        this.status = status;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(JsBridgeScript.buildRespondScript(status) + "if (window.onchatstatus) { window.onchatstatus(); }", null);
    }
}
