package app.bridge;

import app.host.AppHost;

/**
 * Sets core mode 5 and loads a URL in the YP view's search view.
 */
public class LoadYpSearchUrlTask implements Runnable {

    public final AppHost host;
    public final String url;

    public LoadYpSearchUrlTask(AppCommands owner, AppHost host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public void run() {
        ((MainController) host).setCoreMode(5);
        ((MainController) host).clearHtmlWindow();
        ((MainController) host).getYPWebView().getSearchView().loadUrl(url);
    }
}
