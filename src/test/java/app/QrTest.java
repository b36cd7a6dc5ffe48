/*
 * Tests QR scanning from an image file and from the camera view through SQREXIM, SQREXINIT,
 * SQREXSC, SQREXRM and SQC, along with the dialogs SQREXSC can show. setUp writes a QR PNG of TEXT
 * with ZXing. cameraReads decodes that PNG and passes the result to the barcode view's private
 * callback, so the view gets a decoded result without a camera. Continuous scanning is opened with
 * a scanning id and started with SQREXSC. After each code it stops reading until the page answers,
 * either through another SQREXSC or through a dialog choice. Single scanning with SQC answers once
 * and hides the scanner.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import app.bridge.command.TextCodec;
import app.host.FileUtils;
import app.host.callback.ConfirmationDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.RGBLuminanceSource;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** QR scanning (issue 8): from an image, continuously and once from the camera view, the close and the dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {

    /**
     * Contains a query, an ampersand and a non-ASCII character, so the UTF-8 hint below and the
     * TextCodec encoding both matter for a matching round trip.
     */
    private static final String TEXT = "https://example.org/qr?id=42&名=1";
    private AppHarness h;
    /**
     * The QR image written in setUp. Tests pass it by its absolute path.
     */
    private File png;

    @Before
    public void setUp() throws Exception {
        // The beep's player: Robolectric's MediaPlayer plays any source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        h = AppHarness.start();
        h.execute("ABACOM:DN:SNEH", "");
        // Encodes TEXT into a 240 by 240 matrix. The UTF-8 character-set hint keeps the non-ASCII
        // character intact when decoded.
        BitMatrix m = new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 240, 240,
                java.util.Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // Set matrix cells become opaque black and unset cells opaque white, giving the
                // decoder full contrast.
                bitmap.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        png = FileUtils.resolvePath(h.controller.appConfig, "%TEMP%/qr.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private String pn(String code, String fields) {
        return h.execute("ABACOM:PN:" + code, "NO_LOADING|false|false|" + fields);
    }

    /** Decodes the PNG as the camera's decoder would and hands the result to the camera view's callback. */
    private void cameraReads() throws Exception {
        Bitmap b = android.graphics.BitmapFactory.decodeFile(png.getPath());
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Pixels become a luminance source, are binarized and are read as a QR code. QRCodeReader
        // throws NotFoundException if it finds no code, which fails the test.
        Result r = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
        // The callback field is private, so reflection fetches the one installed on the barcode
        // view. The BarcodeResult is built with no source image (null).
        BarcodeCallback fed = ReflectionHelpers.getField(h.controller.barcodeView.getBarcodeView(), "callback");
        fed.barcodeResult(new BarcodeResult(r, null));
        // The view posts its answer to the main looper, so the script exists only after idle.
        h.idle();
    }

    private String lastJs() {
        return shadowOf(h.mainWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void imageScanAnswersTheCodeText() {
        String js = pn("SQREXIM", png.getAbsolutePath());
        // The answer is the TextCodec form of TEXT.
        assertEquals(TextCodec.encodeString(TEXT), FilesTest.answer(js));
    }

    @Test
    public void imageWithoutCodeAnswersThroughTheErrorPath() throws Exception {
        // An all-white image has no code, so the scan fails and its answer comes through
        // onnativeerror.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        File file = new File(png.getParentFile(), "blank.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String js = pn("SQREXIM", file.getAbsolutePath());
        assertTrue(js, js.contains("onnativeerror"));
    }

    @Test
    public void continuousScanSendsEachCodeWithItsScanningId() throws Exception {
        // SQREXINIT shows the control view and stores scan-7, which the scanning callback below
        // carries.
        assertEquals("true", FilesTest.answer(pn("SQREXINIT", "scan-7")));
        assertEquals(View.VISIBLE, h.controller.qrControlView.getVisibility());
        // No message: reading starts at once.
        assertEquals(TextCodec.encodeString("true"), FilesTest.answer(pn("SQREXSC", "")));
        cameraReads();
        String js = lastJs();
        assertTrue(js, js.contains("CameraController.nativeScanningCallBack('scan-7', '"
                + TextCodec.encodeString(TEXT) + "')"));
        // Reading waits for the page: a second code goes nowhere.
        assertFalse(h.controller.qrControlView.getIsReading());
        // The scan dialog stays showing while reading is paused.
        assertTrue(h.controller.qrControlView.scanDialog.isShowing());
    }

    @Test
    public void singleScanAnswersOnceAndHidesTheScanner() throws Exception {
        pn("SQC", "");
        assertEquals(View.VISIBLE, h.controller.qrControlView.getVisibility());
        cameraReads();
        // The single-scan result arrives as an ordinary textContent answer.
        assertEquals(TextCodec.encodeString(TEXT), FilesTest.answer(lastJs()));
        assertEquals(View.INVISIBLE, h.controller.qrControlView.getVisibility());
        // The shadow's last script is cleared, so a null after the second read proves that nothing
        // was sent: SQC answers only once.
        ReflectionHelpers.setField(shadowOf(h.mainWebView()), "lastEvaluatedJavascript", null);
        cameraReads();
        assertEquals(null, lastJs());
    }

    @Test
    public void closeButtonAnswersTheEmptyResult() {
        pn("SQC", "");
        // Closing with the button answers an empty text instead of a code.
        h.controller.qrControlView.getCloseButton().performClick();
        h.idle();
        assertEquals("", FilesTest.answer(lastJs()));
        assertEquals(View.INVISIBLE, h.controller.qrControlView.getVisibility());
    }

    @Test
    public void releaseClosesTheContinuousScannerWithTheDoneCallback() {
        pn("SQREXINIT", "scan-9");
        // The close's done callback comes after the command's answer.
        String js = pn("SQREXRM", "");
        // The done callback carries the scan-9 id, an empty middle argument and the encoded true.
        assertTrue(js, js.contains("CameraController.nativeScanningDoneCallBack('scan-9', '', '"
                + TextCodec.encodeString("true") + "')"));
        // Releasing also hides the control view.
        assertEquals(View.INVISIBLE, h.controller.qrControlView.getVisibility());
    }

    @Test
    public void informationDialogShowsItsMessageAndAnswersOpenOrLater() throws Exception {
        pn("SQREXINIT", "scan-5");
        pn("SQREXSC", "");
        // Both choices run in the same session. Each round reads a code, shows the dialog and has
        // to leave reading resumed for the next round.
        for (String choice : new String[]{"true", "false"}) {
            // A code was read; reading waits while the page shows the dialog.
            cameraReads();
            // The first field appears on the yes button and the third as the message. The empty
            // fifth field leaves the icon view gone.
            pn("SQREXSC", "SHOW_INFORMATION|Title|Sub|Message||");
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d instanceof ConfirmationDialog);
            assertTrue(d.isShowing());
            ConfirmationDialog c = (ConfirmationDialog) d;
            assertEquals("Message", c.messageView.getText().toString());
            assertEquals("Title", c.yesButton.getText().toString());
            assertEquals(View.GONE, c.iconView.getVisibility());
            assertFalse(h.controller.qrControlView.getIsReading());
            (choice.equals("true") ? c.yesButton : c.cancelButton).performClick();
            h.idle();
            assertEquals(TextCodec.encodeString(choice), FilesTest.answer(lastJs()));
            assertTrue(h.controller.qrControlView.getIsReading());
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void dialogsWithAWebAddressImageStillShow() {
        pn("SQREXINIT", "scan-6");
        // A web image address in the image field must not stop either dialog type from showing.
        pn("SQREXSC", "SHOW_MESSAGE|OK|Welcome|https://example.org/abcd.png|");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pn("SQREXSC", "SHOW_INFORMATION|Title|Sub|Message|https://example.org/abcd.png|");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ConfirmationDialog && d.isShowing());
    }

    @Test
    public void messageDialogOkResumesReadingAndAnswers() {
        pn("SQREXINIT", "scan-3");
        pn("SQREXSC", "SHOW_MESSAGE|OK|Welcome||");
        Dialog d = ShadowDialog.getLatestDialog();
        // The message dialog shows Welcome, the third field, as its text.
        assertEquals("Welcome", ((TextView) d.findViewById(abacus.com.hk.androidebook.R.id.text_dialog)).getText().toString());
        assertFalse(h.controller.qrControlView.getIsReading());
        // Clicking yes resumes reading and answers the encoded true.
        d.findViewById(abacus.com.hk.androidebook.R.id.yes_dialog_button).performClick();
        h.idle();
        assertTrue(h.controller.qrControlView.getIsReading());
        assertEquals(TextCodec.encodeString("true"), FilesTest.answer(lastJs()));
        assertFalse(d.isShowing());
    }
}
