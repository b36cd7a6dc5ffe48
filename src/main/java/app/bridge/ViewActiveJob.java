/*
 * Runnable that calls window.onviewactive, if the page defines it, in the core view's WebView.
 */
package app.bridge;

public final class ViewActiveJob implements Runnable {
    public final MainController owner;

    @Override
    public final void run() {
        owner.coreView.getMDMWebView().webView.evaluateJavascript("if (window.onviewactive) { window.onviewactive(); }", null);
    }

    public ViewActiveJob(MainController owner) {
        this.owner = owner;
    }
}
