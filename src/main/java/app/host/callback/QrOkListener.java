/*
 * DialogInterface click listener that reports onError with "true" to the scan result listener
 * whichever alert button was pressed, since which is not read.
 */
package app.host.callback;

import android.content.DialogInterface;

import hk.com.torvoria.android.lib.view.AbacusQRControlView;

public class QrOkListener implements DialogInterface.OnClickListener {

    public final AbacusQRControlView.ScanResultListener callback;

    public QrOkListener(AbacusQRControlView abacusQRControlView, AbacusQRControlView.ScanResultListener resultListener) {
        this.callback = resultListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The alert dismisses itself after its button's click.
        callback.onError("true");
    }

}
