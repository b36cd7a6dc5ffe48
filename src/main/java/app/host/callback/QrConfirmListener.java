package app.host.callback;

import android.content.DialogInterface;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrConfirmListener implements DialogInterface.OnClickListener {

    public final AbacusQRControlView.ScanResultListener callback;

    public QrConfirmListener(AbacusQRControlView abacusQRControlView, AbacusQRControlView.ScanResultListener resultListener) {
        this.callback = resultListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reports onSuccess("true") whichever button was pressed; the which argument is not
        // consulted.
        callback.onSuccess("true");
    }

}
