/*
 * Click listener for a ConfirmationDialog button. While the dialog is showing, it shows the QR
 * view's scan loading dialog, reports onError with "true" to the scan result listener, and
 * dismisses the confirmation dialog.
 */
package app.host.callback;

import android.content.Context;
import android.view.View;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrOpenListener implements View.OnClickListener {

    public final AbacusQRControlView qrView;
    public final ConfirmationDialog dialog;
    public final Context context;
    public final AbacusQRControlView.ScanResultListener callback;

    public QrOpenListener(AbacusQRControlView view, ConfirmationDialog confirmationDialog, Context context, AbacusQRControlView.ScanResultListener resultListener) {
        this.qrView = view;
        this.dialog = confirmationDialog;
        this.context = context;
        this.callback = resultListener;
    }

    @Override
    public void onClick(View v) {
        // Clicks after the dialog is dismissed do nothing.
        if (dialog.isShowing()) {
            // The loading dialog is created once and kept on the QR view, so later clicks show the
            // same instance.
            if (qrView.scanDialog == null) qrView.scanDialog = new LoadingDialog(context);
            qrView.scanDialog.show();
            callback.onError("true");
            dialog.dismiss();
        }
    }

}
