/*
 * Calling run only hands the reset to the controller's handler, so ResetStateTask itself runs
 * later on that handler's thread. The host, web view and script are kept only so that a failure
 * can be reported back to the calling page.
 */
package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;
import app.host.ErrorReporter;

/**
 * Posts a state reset to the controller's handler, reporting any failure.
 */
public class ReloadApplicationTask implements Runnable {

    public final AppHost host;
    public final WebView webView;
    public final JsBridgeScript script;

    public ReloadApplicationTask(AppCommands owner, AppHost host, WebView webView, JsBridgeScript script) {
        this.host = host;
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        try {
            // When the host is not a MainController, this cast throws ClassCastException. The
            // catch below reports that exception through ErrorReporter.
            MainController controller = (MainController) host;
            controller.handler.post(new ResetStateTask(controller));
        } catch (Exception ex) {
            new ErrorReporter(ex, host, webView, script).run();
        }
    }
}
