package app.bridge;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;

/**
 * Clears the pushed messages shown in the status bar: the one tagged with the given message, or
 * all of them when it is empty.
 */
public class ClearMessageTask extends UiCommandTask {

    public final String message;

    public ClearMessageTask(String message, AppHost host, JsBridgeScript script, WebView webView) {
        super(host, script, webView);
        this.message = message;
    }

    @Override
    protected void work() {
        NotificationManager manager = (NotificationManager) ((MainController) host).activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (message.trim().equals("")) {
            manager.cancelAll();
        } else {
            manager.cancel(message.trim(), 0);
        }
    }
}
