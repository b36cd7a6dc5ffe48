package app.scan;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

/**
 * The camera view's barcode callback: each decoded barcode goes on to onScanResult, the possible
 * result points to onResultPoints.
 */
public abstract class ScanCallback implements BarcodeCallback {

    public abstract void onScanResult(ScanResult result);

    public abstract void onResultPoints(List<ResultPoint> points);

    @Override
    public void barcodeResult(BarcodeResult result) {
        onScanResult(new ScanResult(result));
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        onResultPoints(resultPoints);
    }
}
