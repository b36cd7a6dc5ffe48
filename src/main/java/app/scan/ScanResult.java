package app.scan;

import com.journeyapps.barcodescanner.BarcodeResult;

/**
 * One barcode decoded by the camera view.
 */
public class ScanResult {

    public final BarcodeResult barcodeResult;

    public ScanResult(BarcodeResult barcodeResult) {
        this.barcodeResult = barcodeResult;
    }

    public String getText() {
        return barcodeResult.getText();
    }
}
