package app.bridge;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrListenerAdapter implements AbacusQRControlView.CloseButtonActionHandler {
    public final MainController owner;

    public QrListenerAdapter(MainController mainController) {
        owner = mainController;
    }
}
