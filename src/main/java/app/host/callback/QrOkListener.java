package app.host.callback;

import android.view.View;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrOkListener implements View.OnClickListener {

    public final SingleButtonDialog dialog;
    public final AbacusQRControlView.ScanResultListener callback;

    public QrOkListener(AbacusQRControlView abacusQRControlView, SingleButtonDialog singleButtonDialog, AbacusQRControlView.ScanResultListener resultListener) {
        this.dialog = singleButtonDialog;
        this.callback = resultListener;
    }

    @Override
    public void onClick(View v) {
        // Only a visible dialog reports onError("true"); dialog must not be null here.
        if (dialog.isShowing()) {
            callback.onError("true");
            dialog.dismiss();
        }
    }

}
