/*
 * Reloads the WebView. If reload throws, the exception's message is shown through the host's
 * showError; that path needs the host to be a MainController.
 */
package app.bridge;

import android.webkit.WebView;

import app.host.AppHost;

/**
 * Reloads a WebView with error handling.
 */
public class ReloadWebViewTask implements Runnable {

    public final WebView webView;
    public final AppHost host;

    public ReloadWebViewTask(AppCommands owner, WebView webView, AppHost host) {
        this.webView = webView;
        this.host = host;
    }

    @Override
    public void run() {
        try {
            webView.reload();
        } catch (Exception e) {
            ((MainController) host).showError(e.getMessage(), null);
        }
    }
}
