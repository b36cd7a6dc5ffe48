/*
 * Click listener for a SingleButtonDialog's button. While the dialog is showing, it reports
 * onSuccess with "true" to the scan result listener and then dismisses the dialog.
 */
package app.host.callback;

import android.view.View;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrConfirmListener implements View.OnClickListener {

    public final SingleButtonDialog dialog;
    public final AbacusQRControlView.ScanResultListener callback;

    public QrConfirmListener(AbacusQRControlView abacusQRControlView, SingleButtonDialog singleButtonDialog, AbacusQRControlView.ScanResultListener resultListener) {
        this.dialog = singleButtonDialog;
        this.callback = resultListener;
    }

    @Override
    public void onClick(View v) {
        // Only a visible dialog reports onSuccess("true").
        if (dialog.isShowing()) {
            // The listener is told before dismiss runs, so it is called while the dialog is still
            // showing.
            callback.onSuccess("true");
            dialog.dismiss();
        }
    }

}
