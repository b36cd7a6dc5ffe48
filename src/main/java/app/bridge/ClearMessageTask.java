package app.bridge;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;
import app.host.ErrorReporter;

/**
 * Clears the pushed messages shown in the status bar: the one tagged with the given message, or
 * all of them when it is empty.
 */
public class ClearMessageTask implements Runnable {

    public final String message;
    public final AppHost host;
    public final JsBridgeScript script;
    public final WebView webView;

    public ClearMessageTask(String message, AppHost host, JsBridgeScript script, WebView webView) {
        this.message = message;
        this.host = host;
        this.script = script;
        this.webView = webView;
    }

    @Override
    public void run() {
        try {
            NotificationManager manager = (NotificationManager) ((MainController) host).activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (message.trim().equals("")) {
                manager.cancelAll();
            } else {
                manager.cancel(message.trim(), 0);
            }
            webView.evaluateJavascript(script.buildCallbackScript("", "true"), null);
        } catch (Exception e) {
            new ErrorReporter(e, host, webView, script).run();
        }
    }
}
