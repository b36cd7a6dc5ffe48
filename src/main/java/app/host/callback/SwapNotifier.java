/*
 * Runnable that calls window.onswap, where the page defines it, in each non-null web view of the
 * list, in list order.
 */
package app.host.callback;

import android.webkit.WebView;

import hk.com.torvoria.android.lib.view.AbacusCoreView;

import java.util.Iterator;
import java.util.List;

public class SwapNotifier implements Runnable {

    public final List webViews;

    public SwapNotifier(AbacusCoreView coreView, List webViews) {
        this.webViews = webViews;
    }

    @Override
    public void run() {
        String script = "if (window.onswap) { window.onswap(); }";

        Iterator<WebView> iterator = webViews.iterator();
        while (iterator.hasNext()) {
            WebView webView = iterator.next();
            // Null entries are skipped rather than throwing, and the rest of the list is still
            // notified.
            if (webView != null)
                webView.evaluateJavascript(script, null);
        }
    }

}
