/*
 * Checks the YN page commands and the YP view's layout against a page folder under %APPDATA%/yp.
 * setUp creates book/unit1 there and registers the folder with YN:SSP before each test. YN:SP then
 * writes book/index.html, loads it into the page view and stores the page data. storedPageData
 * reads that data back through PN:GAS as pipe-separated fields.
 */
package app;

import static app.ViewCommandTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RelativeLayout;

import app.bridge.command.LayoutMetrics;
import app.bridge.command.TextCodec;
import app.host.FileUtils;

import hk.com.torvoria.android.lib.view.AbacusYPWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** YP pages (YN family) and the YP view's layout. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class YpPageTest {

    private AppHarness h;
    private AbacusYPWebView yp;
    private File pages;

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
        yp = h.controller.getYPWebView();
        pages = FileUtils.resolvePath(h.controller.appConfig, "%APPDATA%/yp");
        new File(pages, "book/unit1").mkdirs();
        assertEquals("true", answer(h.execute("ABACOM:YN:SSP", "%APPDATA%/yp")));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String storedPageData() {
        // Fields 0 to 2 are book, unit and page in plain text; fields 3 and 4, when present, are
        // TextCodec-encoded.
        return TextCodec.decodeString(answer(h.execute("ABACOM:PN:GAS", "NO_LOADING|false|false|ypPageData")));
    }

    @Test
    public void showPageBuildsThePageFromItsXml() throws Exception {
        File unit = new File(pages, "book/unit1");
        // Two css entries and one content file, all named relative to the unit folder.
        write(new File(unit, "p1.xml"), "<page><css>a.css</css><css>b.css</css><contenthtml>p1.html</contenthtml></page>");
        write(new File(unit, "p1.html"), "<p>Hello YP</p>");
        assertEquals("true", answer(h.execute("ABACOM:YN:SP", "book|unit1|p1")));
        File index = new File(pages, "book/index.html");
        assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("AbacusStartup.loadDocument()"));
        assertTrue(shadowOf(yp.getPageView()).getLastLoadedUrl().endsWith("/book/index.html"));
        String[] data = storedPageData().split("\\|");
        assertEquals("book|unit1|p1", data[0] + "|" + data[1] + "|" + data[2]);
        // Each css name gets the unit folder as prefix, and the list is joined with commas.
        assertEquals("unit1/a.css,unit1/b.css", TextCodec.decodeString(data[3]));
        assertEquals("<p>Hello YP</p>", TextCodec.decodeString(data[4]));
    }

    @Test
    public void showPageWithoutItsXmlStillAnswers() {
        assertEquals("true", answer(h.execute("ABACOM:YN:SP", "book|unit1|none")));
        // With no XML for the page, only the three plain fields are stored, with no css or
        // content.
        assertEquals("book|unit1|none", storedPageData());
        assertTrue(shadowOf(yp.getPageView()).getLastLoadedUrl().endsWith("/book/index.html"));
    }

    @Test
    public void showPageOutsideThePageFolderAnswersThroughTheErrorPath() {
        h.execute("ABACOM:DN:SNEH", "");
        // "../outside" climbs out of the page folder; the command must fail and write no
        // index.html in the sibling folder.
        String js = h.execute("ABACOM:YN:SP", "../outside|unit1|p1");
        assertTrue(js, js.contains("onnativeerror"));
        assertFalse(new File(pages.getParentFile(), "outside/index.html").exists());
    }

    @Test
    public void clearPageBlanksThePageView() {
        h.execute("ABACOM:YN:SP", "book|unit1|none");
        assertEquals("true", answer(h.execute("ABACOM:YN:CP", "")));
        // CP loads about:blank into the page view.
        assertEquals("about:blank", shadowOf(yp.getPageView()).getLastLoadedUrl());
    }

    @Test
    public void dimensionWithABottomPinsTheSearchViewToTheBottom() {
        // Pages send the sizes as text or as JSON numbers.
        String dim = "{\"width\":\"50%\",\"height\":40,\"top\":0,\"bottom\":\"0\",\"left\":0,\"right\":-1}";
        // The mixed text and number values must be accepted.
        assertEquals("true", answer(h.execute("ABACOM:DN:SYPD", dim)));
        LayoutMetrics ap = h.controller.getLayoutMetrics();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) yp.getSearchView().getLayoutParams();
        // Width is a percentage of the unscaled width, truncated and then scaled back: with width
        // 1080 and scale 2, 540 * 50 / 100 = 270, and times 2 gives 540.
        assertEquals((int) ((int) (ap.width / ap.scale) * 50 / 100 * ap.scale), lp.width);
        // With bottom 0 the top margin puts the view's bottom on the layout's bottom: height 1920,
        // scale 2 and a height of 40 give 1920 - 80 = 1840.
        assertEquals((int) (ap.height - (int) (40 * ap.scale)), lp.topMargin);
    }

    @Test
    public void unknownPageCodeAnswersThroughTheErrorPath() {
        h.execute("ABACOM:DN:SNEH", "");
        // NOPE matches no YN command, so the default error answer comes back.
        String js = h.execute("ABACOM:YN:NOPE", "");
        assertTrue(js, js.contains("window.onnativeerror('UnknownException', 'No Suitable Commands is found !')"));
    }
}
