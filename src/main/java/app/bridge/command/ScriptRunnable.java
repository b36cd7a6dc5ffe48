/*
 * Delivers one result to the page by building a callback script from the flag and message and
 * evaluating it in the WebView; any exception is reported by running an ErrorReporter directly on
 * the same thread.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.host.AppHost;
import app.host.ErrorReporter;

public class ScriptRunnable implements Runnable {

    public final WebView webView;
    public final AppHost host;
    public final JsBridgeScript callback;
    public final String message;
    public final String flag;

    /**
     * A null message throws NullPointerException in this constructor, before any error reporting
     * can happen.
     */
    public ScriptRunnable(AppHost host, WebView webView, JsBridgeScript callback, String message, String flag) {
        this.host = host;
        this.webView = webView;
        this.callback = callback;
        // A message starting with "<" is replaced by an empty string.
        this.message = message.startsWith("<") ? "" : message;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            String js = callback.buildCallbackScript(flag, message);
            // Passing null as the result callback means the script's return value is ignored.
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
            ErrorReporter er = new ErrorReporter(e, host, webView, callback);
            er.run();
        }
    }
}
