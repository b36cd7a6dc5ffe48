/*
 * Runnable that turns the web view's built-in zoom controls on or off to match the page view's
 * multiTouchEnabled flag, read at the moment it runs.
 */
package app.host.callback;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.EBookPageView;

public class ZoomControlUpdater implements Runnable {

    public final EBookPageView pageView;
    public final WebView webView;

    public ZoomControlUpdater(EBookPageView view, WebView webView) {
        this.pageView = view;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.getSettings().setBuiltInZoomControls(pageView.multiTouchEnabled);
    }

}
