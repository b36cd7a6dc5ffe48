/*
 * Runnable that makes sure the shared ChatManager has a live socket and answers the bridge request
 * with "true" or "false". If the socket is not connected, it drops any stale connection, then
 * tries connect(). The reply, or an ErrorReporter if building it throws, is posted through the
 * host's runOnUi.
 */
package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;
import app.host.ErrorReporter;

public class ChatConnectJob implements Runnable {
    public final ChatManager chatManager;
    public final AppHost host;
    public final WebView webView;
    public final JsBridgeScript request;

    @Override
    public void run() {
        Runnable task;
        try {
            //Start connection
            boolean success = true;
            // connect() returns early whenever connection is non-null: true for the same user,
            // false otherwise. The closed connection is dropped first so that a real reconnect
            // happens.
            if (!this.chatManager.isConnected()) {
                this.chatManager.disconnect();
                // Reset so that an exception thrown inside connect() is reported as "false"
                // instead of keeping the earlier true.
                success = false;
                try {
                    success = this.chatManager.connect();
                } catch (Throwable throwable) {
                }
            }
            task = ((MainController)this.host).buildRunnable(webView, request, String.valueOf(success));
        }
        catch (Exception ex) {
            task = new ErrorReporter(ex, host, webView, request);
        }
        ((MainController)this.host).runOnUi(task);
    }

    public ChatConnectJob(ChatManager chatManager, AppHost host, WebView webView, JsBridgeScript request) {
        this.chatManager = chatManager;
        this.host = host;
        this.webView = webView;
        this.request = request;
    }
}
