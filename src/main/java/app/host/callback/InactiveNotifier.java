/*
 * Runnable that calls window.oninactive, where the page defines it, in each web view of the list,
 * in list order.
 */
package app.host.callback;

import android.webkit.WebView;

import java.util.Iterator;
import java.util.List;

public final class InactiveNotifier implements Runnable {

    public final List webViews;

    public InactiveNotifier(List webViews) {
        this.webViews = webViews;
    }

    @Override
    public final void run() {
        String script = "if(window.oninactive) {window.oninactive();}";
        // The raw list's elements are taken as WebView; any other element type throws
        // ClassCastException here.
        Iterator<WebView> iterator = webViews.iterator();
        while (iterator.hasNext()) {
            WebView webView = iterator.next();
            webView.evaluateJavascript(script, null);
        }
    }

}
