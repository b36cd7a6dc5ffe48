/*
 * Waits 100 ms, then stops owner.owner's barcode scanner and hides its QR control view; any
 * failure, an interrupt included, is ignored.
 */
package app.bridge;

import android.view.View;

public class DelayedHideTask implements Runnable {
  public final QrListenerAdapter owner;

  public DelayedHideTask(QrListenerAdapter owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(100);
      owner.owner.barcodeScanner.stopScanning();
      owner.owner.qrControlView.setVisibility(View.INVISIBLE);
    } catch (Throwable ignored) {
    }
  }
}
