/*
 * WebViewClient for the media view; returning false from shouldOverrideUrlLoading lets the web
 * view load every requested URL itself.
 */
package app.host.callback;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.com.torvoria.android.lib.view.AbacusMediaView;

public class MediaWebViewClient extends WebViewClient {
    public MediaWebViewClient(AbacusMediaView abacusMediaView) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

}
