package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;

/**
 * Asks the MDM page to stop (window.onforcestopmdm). The page answers with finishForceStopMDM,
 * which calls back the requester that MdmManager keeps. Post it to the UI thread.
 */
public class ForceStopMdmTask implements Runnable {
    public final MdmManager mdmManager;
    public final AppHost host;
    public final WebView webView;
    public final JsBridgeScript callback;

    public ForceStopMdmTask(MdmManager mdmManager, AppHost host, WebView webView, JsBridgeScript callback) {
        this.mdmManager = mdmManager;
        this.host = host;
        this.webView = webView;
        this.callback = callback;
    }

    @Override
    public void run() {
        ((MainController) host).getMDMWebView().getWebView().evaluateJavascript("if (window.onforcestopmdm) { window.onforcestopmdm(); }", null);
    }
}
