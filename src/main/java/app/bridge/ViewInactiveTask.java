/*
 * Calls window.onviewinactive in the core view's MDM web view only if the page defines it, so a
 * page without that hook gets no script error.
 */
package app.bridge;

/**
 * Evaluates window.onviewinactive in the MDM web view.
 */
public final class ViewInactiveTask implements Runnable {

    public final MainController owner;

    public ViewInactiveTask(MainController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.coreView.getMDMWebView().webView.evaluateJavascript(
                "if (window.onviewinactive) { window.onviewinactive(); }", null);
    }
}
