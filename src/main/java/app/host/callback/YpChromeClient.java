/*
 * Chrome client for the YP web view; returning false from onJsAlert leaves alerts to WebView's
 * default handling.
 */
package app.host.callback;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.AbacusYPWebView;

public class YpChromeClient extends WebChromeClient {

    public YpChromeClient(AbacusYPWebView abacusYPWebView) {
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

}
