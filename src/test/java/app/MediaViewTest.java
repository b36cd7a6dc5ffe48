/*
 * Tests the OFWIA and CMV commands and the media view's own save and close buttons. For the PNG,
 * OFWIA loads the bundled media page with the file path passed TextCodec-encoded in the data query
 * parameter and shows the save button. For the HTML file, it loads the file directly by its file
 * URL and shows only the close button. Closing, by command or by button, hides the view and loads
 * about:blank. Saving asks for confirmation in the HTML window and then inserts the image into the
 * external images store.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import app.bridge.command.TextCodec;
import app.host.FileUtils;

import hk.com.torvoria.android.lib.view.AbacusMediaView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The media view (issue 7): an image page, a file opened within the app, the save to the album and the close. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewTest {

    private AppHarness h;
    /**
     * The controller's media view. Its WebView shadow reports what was loaded last.
     */
    private AbacusMediaView media;

    @Before
    public void setUp() {
        h = AppHarness.start();
        h.execute("ABACOM:DN:SNEH", "");
        media = h.controller.mediaView;
    }

    private String pn(String code, String fields) {
        return h.execute("ABACOM:PN:" + code, "NO_LOADING|false|false|" + fields);
    }

    private String loaded() {
        return shadowOf(media.getWebView()).getLastLoadedUrl();
    }

    /**
     * Writes a 20 by 10 solid-colour PNG to %TEMP%/photo.png. Native graphics mode makes
     * Bitmap.compress produce a real, decodable file.
     */
    private File image() throws Exception {
        File file = FileUtils.resolvePath(h.controller.appConfig, "%TEMP%/photo.png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void imageShowsInTheMediaPageOfTheVisibleMediaView() throws Exception {
        File file = image();
        assertEquals("true", FilesTest.answer(pn("OFWIA", file.getAbsolutePath())));
        String prefix = "file:///android_asset/windowdialog/media.html?data=";
        assertTrue(loaded(), loaded().startsWith(prefix));
        // The data parameter is decoded with TextCodec. Only the presence of the absolute path in
        // it is checked.
        String data = TextCodec.decodeString(loaded().substring(prefix.length()));
        assertTrue(data, data.contains(file.getAbsolutePath()));
        assertEquals(View.VISIBLE, media.getVisibility());
        assertEquals(View.VISIBLE, media.saveButton.getVisibility());
        assertEquals(file.getAbsolutePath(), media.getViewingFilePath());
    }

    @Test
    public void otherFileOpensItselfInTheMediaView() throws Exception {
        File file = FileUtils.resolvePath(h.controller.appConfig, "%TEMP%/note.html");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
        pn("OFWIA", file.getAbsolutePath());
        // The file is loaded straight from its own file URL instead of through the media page.
        assertTrue(loaded(), loaded().startsWith("file:") && loaded().endsWith("/note.html"));
        assertEquals(View.VISIBLE, media.getVisibility());
        assertEquals(View.VISIBLE, media.closeButton.getVisibility());
        assertEquals(View.INVISIBLE, media.saveButton.getVisibility());
    }

    @Test
    public void saveButtonPutsTheShownImageInTheAlbumOnceConfirmed() throws Exception {
        pn("OFWIA", image().getAbsolutePath());
        // The click posts work to the main looper, and idle runs it so that the confirm script
        // reaches the HTML window's WebView.
        media.saveButton.performClick();
        h.idle();
        String js = shadowOf(h.controller.htmlWindow.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("showConfirm"));
        // The window dialog's yes.
        h.execute(h.controller.htmlWindow.webView, "ABACOM:x:CBC", "0");
        // Exactly one insert into the external images URI shows that the confirmed save ran once.
        assertEquals(1, shadowOf(h.activity.getContentResolver()).getInsertStatements().stream()
                .filter(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)).count());
    }

    @Test
    public void closeMediaViewHidesIt() throws Exception {
        pn("OFWIA", image().getAbsolutePath());
        // CMV answers true, and the view is hidden and blanked without any idling of the looper.
        assertEquals("true", FilesTest.answer(pn("CMV", "")));
        assertEquals(View.INVISIBLE, media.getVisibility());
        assertEquals("about:blank", loaded());
    }

    @Test
    public void closeButtonHidesIt() throws Exception {
        pn("OFWIA", image().getAbsolutePath());
        media.closeButton.performClick();
        // Unlike CMV, the button's effect only takes hold after the looper is idled.
        h.idle();
        assertEquals(View.INVISIBLE, media.getVisibility());
        assertEquals("about:blank", loaded());
    }
}
