package app.bridge;

public final class ViewActiveJob implements Runnable {
    public final MainController referenceOne;

    @Override
    public final void run() {
        referenceOne.coreView.getMDMWebView().webView.evaluateJavascript("if (window.onviewactive) { window.onviewactive(); }", null);
    }

    public ViewActiveJob(MainController referenceOne) {
        this.referenceOne = referenceOne;
    }
}
