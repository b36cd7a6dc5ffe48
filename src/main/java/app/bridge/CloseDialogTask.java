/*
 * Clicks the host's QR close button on the calling thread and reports "true" to the page callback,
 * or "false" if anything throws.
 */
package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;

public class CloseDialogTask implements Runnable {
  public final MainController host;
  public final JsBridgeScript resolver;
  public final WebView webView;

  public CloseDialogTask(MainController host, JsBridgeScript resolver, WebView webView) {
    this.host = host;
    this.resolver = resolver;
    this.webView = webView;
  }

  @Override
  public void run() {
    String result = "false";
    try {
      host.qrControlView.getCloseButton().callOnClick();
      result = "true";
    } catch (Exception ignored) {
    }
    // The callback is sent on both outcomes, so the page always gets an answer.
    String script = resolver.buildCallbackScript("", result);
    webView.evaluateJavascript(script, null);
  }
}
