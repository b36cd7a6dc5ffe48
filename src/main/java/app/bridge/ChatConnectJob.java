package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;
import app.host.ErrorReporter;

public class ChatConnectJob implements Runnable {
    public final ChatManager chatManager;
    public final AppHost appMt1;
    public final WebView view1;
    public final JsBridgeScript request;

    @Override
    public void run() {
        Runnable task;
        try {
            //Start connection
            boolean success = true;
            if (!this.chatManager.isConnected()) {
                this.chatManager.disconnect();
                success = false;
                try {
                    success = this.chatManager.connect();
                } catch (Throwable throwable) {
                }
            }
            task = ((MainController)this.appMt1).buildRunnable(view1, request, String.valueOf(success));
        }
        catch (Exception ex) {
            task = new ErrorReporter(ex, appMt1, view1, request);
        }
        ((MainController)this.appMt1).runOnUi(task);
    }

    public ChatConnectJob(ChatManager chatManager, AppHost appMt1, WebView view1, JsBridgeScript request) {
        this.chatManager = chatManager;
        this.appMt1 = appMt1;
        this.view1 = view1;
        this.request = request;
    }
}
