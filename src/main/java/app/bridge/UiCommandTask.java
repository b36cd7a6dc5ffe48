package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;
import app.host.ErrorReporter;

/**
 * A command's work on the UI thread: the page is answered "true" after it, or gets the error
 * through its error path.
 */
public abstract class UiCommandTask implements Runnable {

    public final AppHost host;
    public final JsBridgeScript script;
    public final WebView webView;

    public UiCommandTask(AppHost host, JsBridgeScript script, WebView webView) {
        this.host = host;
        this.script = script;
        this.webView = webView;
    }

    protected abstract void work() throws Exception;

    @Override
    public void run() {
        try {
            work();
            webView.evaluateJavascript(script.buildCallbackScript("", "true"), null);
        } catch (Exception e) {
            new ErrorReporter(e, host, webView, script).run();
        }
    }
}
