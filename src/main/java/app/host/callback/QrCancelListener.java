/*
 * Click listener for a ConfirmationDialog's cancel action. While the dialog is showing, it reports
 * onError with "false" to the scan result listener and then dismisses the dialog.
 */
package app.host.callback;

import android.view.View;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrCancelListener implements View.OnClickListener {

    public final ConfirmationDialog dialog;
    public final AbacusQRControlView.ScanResultListener callback;

    public QrCancelListener(AbacusQRControlView view, ConfirmationDialog confirmationDialog, AbacusQRControlView.ScanResultListener resultListener) {
        this.dialog = confirmationDialog;
        this.callback = resultListener;
    }

    @Override
    public void onClick(View v) {
        // A null dialog or one already hidden makes the click do nothing, so repeated clicks
        // report at most once.
        if (dialog != null && dialog.isShowing()) {
            callback.onError("false");
            dialog.dismiss();
        }
    }

}
