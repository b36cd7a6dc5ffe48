/*
 * Exercises the e-book page view (EN commands) and book downloads (EPN, EPN2) against a backend
 * process serving a temporary folder on a free port. The backend runs once for the class; each
 * test points the app's domain at its port and registers the main page for native errors. Layout
 * tests compare view sizes with values derived from LayoutMetrics, dp times scale. Download tests
 * build zips in the served folder and run the command. They then read the unpacked files through
 * FileUtils.resolvePath, plus the window dialog's last script.
 */
package app;

import static app.FilesTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RelativeLayout;

import app.bridge.command.LayoutMetrics;
import app.bridge.command.TextCodec;
import app.host.FileUtils;

import hk.com.torvoria.android.lib.view.EBookPageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** E-book page views (EN) and book downloads (EPN) against the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EBookTest {

    private static Process backend;
    /**
     * Folder the backend serves; tests put zips here under the relative paths they request.
     */
    private static File served;
    private static int port;
    private AppHarness h;
    private EBookPageView page;

    @BeforeClass
    public static void startBackend() throws Exception {
        served = Files.createTempDirectory("ebook-backend").toFile();
        port = AppHarness.freePort();
        backend = AppHarness.startBackend(served, port);
    }

    @AfterClass
    public static void stopBackend() {
        backend.destroy();
    }

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
        h.execute("ABACOM:DN:SNEH", "");
        h.pointDomainAt(port);
        // Main, split pane, toolbar and tools WebViews of the view under test are reached through
        // its getters.
        page = h.controller.getEBookPageView();
    }

    private File file(String path) {
        // Resolves placeholders such as %APPDATA% the same way the commands do, so tests read
        // files where the app wrote them.
        return FileUtils.resolvePath(h.controller.appConfig, path);
    }

    @Test
    public void showEBookPageShowsTheEBookViewWithThePage() {
        assertEquals("true", answer(h.execute("ABACOM:EN:showEBookPageV3", "book/p1.html")));
        // webViewMode becomes 1 while the e-book view replaces the main view.
        assertEquals(1, h.controller.coreView.webViewMode);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, h.controller.coreView.getMainView().getVisibility());
        // The page is loaded as the file URI of its resolved path.
        assertEquals(file("book/p1.html").toURI().toString(), shadowOf(page.getWebView()).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi") // a tablet: phones get no split button
    public void splitPaneRatioLaysOutBothPanesAndTheSplitButton() {
        h.execute("ABACOM:EN:SEPV3", "book/p1.html");
        // The toolbar drives the split pane.
        h.execute(page.getToolbarWebView(), "ABACOM:EN:showEBookSplitPaneV3", "book/notes.html");
        h.execute(page.getToolbarWebView(), "ABACOM:EN:SSPR", "0.3");
        assertEquals(file("book/notes.html").toURI().toString(), shadowOf(page.getSplitPaneWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getWebView().getVisibility());
        assertEquals(View.VISIBLE, page.getSplitPaneWebView().getVisibility());
        LayoutMetrics t = h.controller.getLayoutMetrics();
        assertEquals(EBookPageView.PageMode.HORIZONTIAL_SPLIT_PANE_MODE, page.getPageMode()); // landscape
        // Screen width in dp; main takes 30% of it, truncated. With width 1280 and scale 1: actual
        // 1280, main 384, main pane 383 px, split pane 894 px, button margin 358 px.
        int actual = (int) (t.width / t.scale);
        int main = (int) (0.3 * actual);
        assertEquals((int) ((main - 1) * t.scale), page.getWebView().getLayoutParams().width);
        assertEquals((int) ((actual - main - 2) * t.scale), page.getSplitPaneWebView().getLayoutParams().width);
        assertEquals((int) ((main - 26) * t.scale), ((RelativeLayout.LayoutParams) page.horizontalSplitButton.getLayoutParams()).leftMargin);
        assertEquals(View.VISIBLE, page.horizontalSplitButton.getVisibility());
        // From the toolbar, ISPS answers true while the split pane shows.
        assertEquals("true", answer(h.execute(page.getToolbarWebView(), "ABACOM:EN:ISPS", "")));
    }

    @Test
    public void aPagesButtonStatusReachesTheToolbar() {
        h.execute("ABACOM:EN:SEPV3", "book/p1.html");
        // Encoded JSON with two button states and an empty selected index.
        String status = TextCodec.encodeString("{\"0\":\"true\",\"1\":\"false\",\"selectedButtonIndex\":\"\"}");
        h.execute(page.getWebView(), "ABACOM:EN:SNBV", status);
        String js = shadowOf(page.getToolbarWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("ToolbarController.setNativeButtonStatus()"));
        String sent = TextCodec.decodeString(answer(js));
        // The toolbar gets the page's button states plus isSinglePage set to true.
        assertTrue(sent, sent.contains("\"0\":\"true\"") && sent.contains("\"1\":\"false\"") && sent.contains("\"isSinglePage\":\"true\""));
        assertEquals(View.VISIBLE, page.getToolbarWebView().getVisibility());
    }

    @Test
    public void toolbarAndToolsSizesApplyAndMalformedOnesAnswerThroughTheErrorPath() {
        h.execute("ABACOM:EN:SEPV3", "book/p1.html");
        // The loaded page reports its buttons, which shows the toolbar.
        h.execute(page.getWebView(), "ABACOM:EN:SNBV", TextCodec.encodeString("{\"0\":\"true\"}"));
        LayoutMetrics t = h.controller.getLayoutMetrics();
        // Width is a percentage of the pixel screen width; height is 40 dp scaled.
        assertEquals("true", answer(h.execute("ABACOM:EN:STD", "50%|40")));
        assertEquals(t.width / 2, page.getToolbarWebView().getLayoutParams().width);
        assertEquals((int) (40 * t.scale), page.getToolbarWebView().getLayoutParams().height);
        // Without the second field, STD answers through the error path.
        assertTrue(h.execute("ABACOM:EN:STD", "50%").contains("onnativeerror"));

        // The next commands come from the page's own WebView, so it registers for native errors
        // too.
        h.execute(page.getWebView(), "ABACOM:DN:SNEH", "");
        h.execute(page.getWebView(), "ABACOM:EN:SNTV", "true");
        // The first field sets the width and the third the top margin, both in dp scaled.
        assertEquals("true", answer(h.execute(page.getWebView(), "ABACOM:EN:SNTP", "200|100|10|-1|20|-1")));
        RelativeLayout.LayoutParams tools = (RelativeLayout.LayoutParams) page.getToolsWebView().getLayoutParams();
        assertEquals((int) (200 * t.scale), tools.width);
        assertEquals((int) (10 * t.scale), tools.topMargin);
        // A non-number in the third field answers through the error path.
        assertTrue(h.execute(page.getWebView(), "ABACOM:EN:SNTP", "200|100|top|-1|20|-1").contains("onnativeerror"));
    }

    /**
     * Writes a zip with one entry holding the text as UTF-8.
     */
    private static void zip(File file, String entry, String text) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadOfSeveralUnitsUnpacksEachAndEndsAt100() throws Exception {
        new File(served, "units").mkdirs();
        zip(new File(served, "units/u1.zip"), "u1/page.html", "unit 1");
        zip(new File(served, "units/u2.zip"), "u2/page.html", "unit 2");
        // DBCDM takes the progress fields, book id B3, then any number of unit zip paths on the
        // backend.
        assertEquals("true", answer(h.execute("ABACOM:EPN2:DBCDM", "Downloading|false|false|B3|units/u1.zip|units/u2.zip")));
        // Each unit unpacks under books/B3 by its entry path.
        assertEquals("unit 1", FileUtils.readFileAsString(file("%APPDATA%/books/B3/u1/page.html")));
        assertEquals("unit 2", FileUtils.readFileAsString(file("%APPDATA%/books/B3/u2/page.html")));
        String window = shadowOf(h.controller.htmlWindow.webView).getLastEvaluatedJavascript();
        assertTrue(window, window.contains("updateProgress(100)"));
    }

    @Test
    public void downloadBookDownloadsAndUnpacksWithProgressInTheWindowDialog() throws Exception {
        new File(served, "books").mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(served, "books/B1.zip")))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>book 1</p>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("units/u1/page1.html"));
            // A 200 KiB entry of zeros, whose unpacked size is checked below.
            out.write(new byte[200 * 1024]);
        }
        // DABC takes the progress fields, zip path, book id and 3.
        assertEquals("true", answer(h.execute("ABACOM:EPN:DABC", "Downloading|false|false|books/B1.zip|B1|3")));
        assertEquals("<p>book 1</p>", new String(Files.readAllBytes(file("%APPDATA%/books/B1/index.html").toPath()), StandardCharsets.UTF_8));
        assertEquals(200 * 1024, file("%APPDATA%/books/B1/units/u1/page1.html").length());
        String window = shadowOf(h.controller.htmlWindow.webView).getLastEvaluatedJavascript();
        assertTrue(window, window.contains("updateProgress(100)"));
        // After this download, CRUBC for B1 with 3 answers false.
        assertEquals("false", answer(h.execute("ABACOM:EN:CRUBC", "B1|3")));
    }

    @Test
    public void aMissingBookAnswersThroughTheErrorPathAndKeepsTheOldCopy() throws Exception {
        FileUtils.writeText(file("%APPDATA%/books/B2/index.html"), "old", false);
        // The backend has no such zip, and the error text carries the 404 status.
        String js = h.execute("ABACOM:EPN:DABC", "Downloading|false|false|books/none.zip|B2");
        assertTrue(js, js.contains("onnativeerror") && js.contains("404"));
        assertEquals("old", FileUtils.readFileAsString(file("%APPDATA%/books/B2/index.html")));
        // No B2.part folder is left behind.
        assertFalse(file("%APPDATA%/books/B2.part/index.html").exists());
    }
}
