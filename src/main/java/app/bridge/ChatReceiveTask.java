package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;

/**
 * Hands one received chat message (encoded JSON of headers and message) to a page attached to its
 * room. Post it to the UI thread.
 */
public class ChatReceiveTask implements Runnable {
    public final ChatManager chatManager;
    public final String message;
    public final WebView webView;

    public ChatReceiveTask(ChatManager chatManager, String message, WebView webView) {
        this.chatManager = chatManager;
        this.message = message;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.evaluateJavascript(JsBridgeScript.buildRespondScript(message) + "if (window.onchatmessage) { window.onchatmessage(); }", null);
    }
}
