package app.bridge;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrListenerAdapter implements AbacusQRControlView.CloseButtonActionHandler {
    public final MainController owner;

    public QrListenerAdapter(MainController mainController) {
        owner = mainController;
    }

    /** Stops the camera and hides the QR view once the reader is closed. */
    @Override
    public void runOnReaderDismissed() {
        owner.handler.post(new DelayedHideTask(this));
    }
}
