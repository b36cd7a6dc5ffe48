package app.bridge;

import android.view.View;

public class DelayedHideTask implements Runnable {
  public final MainController.QrListenerAdapter owner;

  public DelayedHideTask(MainController.QrListenerAdapter owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      // An interrupt during the 100 ms pause skips both the stop and the hide.
      Thread.sleep(100);
      owner.host.barcodeScanner.stopScan();
      owner.host.qrControlView.setVisibility(View.INVISIBLE);
    } catch (Throwable ignored) {
    }
  }
}
