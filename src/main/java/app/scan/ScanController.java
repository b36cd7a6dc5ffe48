package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Runs the camera of the QR view: the orientation lock that the scan intent asks for (kept across
 * a restart through the saved state), and the camera started for a scan and stopped after it.
 */
public class ScanController {

    public final Activity activity;
    public final DecoratedBarcodeView barcodeView;
    public int orientationLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public ScanController(Activity activity, DecoratedBarcodeView barcodeView) {
        this.activity = activity;
        this.barcodeView = barcodeView;
    }

    public void initializeFromIntent(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            orientationLock = savedInstanceState.getInt("SAVED_ORIENTATION_LOCK", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true)) {
            if (orientationLock == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                orientationLock = activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            activity.setRequestedOrientation(orientationLock);
        }
    }

    public void startScan() {
        barcodeView.resume();
    }

    public void stopScanning() {
        barcodeView.pause();
    }
}
