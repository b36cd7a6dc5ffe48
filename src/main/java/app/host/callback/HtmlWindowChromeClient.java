/*
 * Chrome client for the HTML window whose alert hook returns false, which leaves JavaScript alerts
 * to WebView's default handling.
 */
package app.host.callback;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

public class HtmlWindowChromeClient extends WebChromeClient {

    public HtmlWindowChromeClient(HtmlWindowView view) {
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

}
