package app.bridge.command;

import android.webkit.WebView;

import app.host.AppHost;
import app.host.ErrorReporter;

public class ScriptRunnable implements Runnable {

    public final WebView webView;
    public final AppHost host;
    public final JsBridgeScript callback;
    public final String callbackName;
    public final String payload;

    public ScriptRunnable(AppHost host, WebView webView, JsBridgeScript callback, String callbackName, String payload) {
        this.host = host;
        this.webView = webView;
        this.callback = callback;
        // A callback name starting with "<" is replaced by an empty string.
        this.callbackName = callbackName.startsWith("<") ? "" : callbackName;
        this.payload = payload;
    }

    @Override
    public void run() {
        try {
            String js = callback.buildCallbackScript(payload, callbackName);
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
            ErrorReporter er = new ErrorReporter(e, host, webView, callback);
            er.run();
        }
    }
}
