package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;

/**
 * Clears the YP page view to a blank page and answers the page.
 */
public class ClearBlankPageTask extends UiCommandTask {

    public final YpPageLoader loader;

    public ClearBlankPageTask(YpPageLoader loader, AppHost host, JsBridgeScript script, WebView webView) {
        super(host, script, webView);
        this.loader = loader;
    }

    @Override
    protected void work() {
        ((MainController) host).getYPWebView().getPageView().loadUrl("about:blank");
    }
}
