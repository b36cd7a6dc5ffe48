/*
 * Loads about:blank into the given WebView, then sets core mode 0 and closes the HTML window
 * through the host. The host must be a MainController, or run throws ClassCastException after the
 * page is already blanked.
 */
package app.bridge;

import android.webkit.WebView;

import app.host.AppHost;

/**
 * Loads about:blank and resets mode.
 */
public class BlankPageTask implements Runnable {

    public final WebView webView;
    public final AppHost host;

    public BlankPageTask(AppCommands owner, WebView webView, AppHost host) {
        this.webView = webView;
        this.host = host;
    }

    @Override
    public void run() {
        webView.loadUrl("about:blank");
        ((MainController) host).setCoreMode(0);
        ((MainController) host).closeHtmlWindow();
    }
}
