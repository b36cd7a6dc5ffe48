package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;
import app.host.ErrorReporter;

/**
 * Clears the YP page view to a blank page and answers the page.
 */
public class ClearBlankPageTask implements Runnable {

    public final YpPageLoader loader;
    public final AppHost host;
    public final JsBridgeScript script;
    public final WebView webView;

    public ClearBlankPageTask(YpPageLoader loader, AppHost host, JsBridgeScript script, WebView webView) {
        this.loader = loader;
        this.host = host;
        this.script = script;
        this.webView = webView;
    }

    @Override
    public void run() {
        try {
            ((MainController) host).getYPWebView().getPageView().loadUrl("about:blank");
            webView.evaluateJavascript(script.buildCallbackScript("", "true"), null);
        } catch (Exception e) {
            new ErrorReporter(e, host, webView, script).run();
        }
    }
}
