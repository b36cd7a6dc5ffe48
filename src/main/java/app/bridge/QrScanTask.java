/*
 * Opens the QR scanner for the page. It sets mode 1, starts scanning, marks the view as reading
 * and registers a callback before showing the view. Each decoded text is sent to the page's
 * callback encoded by TextCodec.
 */
package app.bridge;

import android.view.View;
import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrScanTask implements Runnable {
  public final MainController host;
  public final JsBridgeScript resolver;
  public final WebView webView;

  public QrScanTask(MainController host, JsBridgeScript resolver, WebView webView) {
    this.host = host;
    this.resolver = resolver;
    this.webView = webView;
  }

  @Override
  public void run() {
    host.qrControlView.setCurrentMode(1);
    host.barcodeScanner.startScan();
    host.qrControlView.setReading(true);
    // Registered before the view becomes visible, so a scan result already has a handler.
    host.qrControlView.setScanQRCodeCallBackSingleHandler(
        new AbacusQRControlView.ScanQRCallback() {
          @Override
          public void onSuccess(String s) {
            String encoded = TextCodec.encodeString(s);
            String script = resolver.buildCallbackScript("", encoded);
            webView.evaluateJavascript(script, null);
          }
        });
    host.qrControlView.setVisibility(View.VISIBLE);
  }
}
