package app.bridge;

import android.view.View;

import app.host.AppHost;

/**
 * Closes the PZ login view: blanks its page and hides it.
 */
public class HideBlankPageTask implements Runnable {

    public final AppHost host;

    public HideBlankPageTask(AppHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        MainController controller = (MainController) host;
        controller.webView.getWebView().loadUrl("about:blank");
        controller.webView.setVisibility(View.INVISIBLE);
    }
}
