package app.bridge;

import app.host.AppHost;

/**
 * Sets core mode 3 and loads a URL in the module web view.
 */
public class LoadModuleUrlTask implements Runnable {

    public final AppHost host;
    public final String url;

    public LoadModuleUrlTask(AppCommands owner, AppHost host, String url) {
        this.host = host;
        this.url = url;
    }

    @Override
    public void run() {
        ((MainController) host).setCoreMode(3);
        ((MainController) host).clearHtmlWindow();
        ((MainController) host).getModuleWebView().webView.loadUrl(url);
    }
}
