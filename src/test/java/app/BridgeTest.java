/*
 * Checks that commands reach the task of their family, how answers and errors come back to the
 * asking page, and how the HTML window dialog opens and closes. Each test registers the main page
 * for native errors, so an unknown code answers with an onnativeerror script naming NO_SUITABLE.
 * Dialog tests send a PN command and read the script run in the window's WebView. They then answer
 * from the window with an x-family code and read what the asking page got.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import app.bridge.command.TextCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

/** The command bridge (routing by family, answers, error path) and the HTML window dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BridgeTest {

    /**
     * Error text for a code no task handles; compared exactly below.
     */
    private static final String NO_SUITABLE = "No Suitable Commands is found !";

    private AppHarness h;
    private WebView page;
    private HtmlWindowView window;

    @Before
    public void setUp() {
        h = AppHarness.start();
        page = h.mainWebView();
        window = h.controller.htmlWindow;
        // The page registers itself for native errors (onnativeerror).
        h.execute("ABACOM:DN:SNEH", "");
    }

    /**
     * An answer puts the result into the response element's text and calls back with the callerID
     * "cb".
     */
    private static void assertAnswer(String js, String result) {
        assertTrue(js, js.contains("textContent = \"" + result + "\";"));
        assertTrue(js, js.contains("nativeCallBack(\"cb\")"));
    }

    /** The window dialog page answers (ABC, CBC, ...); returns what the asking page got after it. */
    private String answer(String code, String nativeRequest) {
        // Cleared through reflection so a null return means the window's answer sent nothing to
        // the page.
        ReflectionHelpers.setField(shadowOf(page), "lastEvaluatedJavascript", null);
        // Sent from the window's own WebView, as the dialog page would send it.
        h.execute(window.webView, "ABACOM:x:" + code, nativeRequest);
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    private String windowJs() {
        return shadowOf(window.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void eachFamilyReachesItsTask() {
        // Codes that only the family's own task knows; a wrong task would answer NO_SUITABLE.
        String[][] commands = {
            {"ABACOM:PN:HL", "NO_LOADING|false|false"},
            {"ABACOM:DN:SNEH", ""},
            {"ABACOM:EN:ISPS", ""},
            {"ABACOM:EPN:DBCFE", "NO_LOADING"},
            {"ABACOM:EPN2:UBZTSFE", "Loading|false|false"},
            {"ABACOM:SN:PAS", ""},
            {"ABACOM:ASN:isServerStarted", "8080"},
            {"ABACOM:MN:GMS", ""},
            {"ABACOM:CN:USL", "room"},
            {"ABACOM:YN:clearPage", ""},
            {"ABACOM:PZ:EZF", "NO_LOADING|false|false|none.zip|out"},
            {"ABACOM:GCLUID", ""},
        };
        // execute can return null when no script comes back at once, hence the null guard.
        for (String[] c : commands) {
            String js = h.execute(c[0], c[1]);
            assertFalse(c[0] + ": " + js, js != null && js.contains(NO_SUITABLE));
        }
        assertAnswer(h.execute("ABACOM:PN:HL", "NO_LOADING|false|false"), "true");

        String js = h.execute("ABACOM:PN:NOPE", "NO_LOADING|false|false");
        // Exact script for an unknown code inside a known family.
        assertEquals("window.onnativeerror('UnknownException', '" + NO_SUITABLE + "');", js);
    }

    @Test
    public void filePagesWithTheBridgeReachNoOtherFilesOrOrigins() {
        // Five views: media, window, e-book page, and the page and search views of getYPWebView.
        for (WebView view : new WebView[]{h.controller.mediaView.getWebView(), window.webView,
                h.controller.coreView.ebookPageView.getWebView(), h.controller.getYPWebView().getPageView(),
                h.controller.getYPWebView().getSearchView()}) {
            assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        }
    }

    @Test
    public void errorWithoutPageHandlerOpensNativeAlert() {
        // With the secondary web view cleared, the error for the unknown code shows up as a native
        // alert in the window.
        h.controller.secondaryWebView = null;
        h.execute("ABACOM:DN:NOPE", "");
        assertTrue(windowJs(), windowJs().contains(TextCodec.encodeString(NO_SUITABLE)));
        assertTrue(windowJs().contains("AbacusWindowDialogController.showAlert();"));
        assertEquals(View.VISIBLE, window.getVisibility());
    }

    @Test
    public void confirmAnsweredWithZeroCallsPageBackWithTrue() {
        h.execute("ABACOM:PN:SC", "NO_LOADING|false|false|Delete?|Yes|No");
        assertTrue(windowJs(), windowJs().contains("AbacusWindowDialogController.showConfirm();"));
        // Message and first button are encoded separately and joined by a bar.
        assertTrue(windowJs().contains(TextCodec.encodeString("Delete?") + "|" + TextCodec.encodeString("Yes")));
        assertEquals(View.VISIBLE, window.getVisibility());

        // Button index 0 answers true and hides the window; index 1 answers false.
        assertAnswer(answer("CBC", "0"), "true");
        assertEquals(View.INVISIBLE, window.getVisibility());

        h.execute("ABACOM:PN:SC", "NO_LOADING|false|false|Delete?|Yes|No");
        assertAnswer(answer("CBC", "1"), "false");
    }

    @Test
    public void alertPromptOptionsAndLoadingOpenAndCloseOnTheAnswer() {
        h.execute("ABACOM:PN:SAWC", "NO_LOADING|false|false|Saved|OK");
        assertTrue(windowJs(), windowJs().contains("AbacusWindowDialogController.showAlert();"));
        assertEquals(View.VISIBLE, window.getVisibility());
        assertAnswer(answer("ABC", ""), "true");
        assertEquals(View.INVISIBLE, window.getVisibility());

        h.execute("ABACOM:PN:SP", "NO_LOADING|false|false|Name?|Tom");
        assertTrue(windowJs(), windowJs().contains("AbacusWindowDialogController.showPrompt();"));
        assertTrue(windowJs().contains(TextCodec.encodeString("Name?") + "|" + TextCodec.encodeString("Tom")));
        // Text and button index are joined by a bar; index 0 answers true followed by the
        // still-encoded text.
        assertAnswer(answer("PBC", TextCodec.encodeString("Jerry") + "|0"), "true|" + TextCodec.encodeString("Jerry"));
        assertEquals(View.INVISIBLE, window.getVisibility());

        h.execute("ABACOM:PN:SOD", "NO_LOADING|false|false|Pick|A|B");
        assertTrue(windowJs(), windowJs().contains("AbacusWindowDialogController.showOptionDialog();"));
        // The options after the title are encoded together as one text, bar included.
        assertTrue(windowJs().contains(TextCodec.encodeString("Pick") + "|" + TextCodec.encodeString("A|B")));
        // The chosen index comes back as given.
        assertAnswer(answer("OBC", "1"), "1");
        assertEquals(View.INVISIBLE, window.getVisibility());

        // showLoading answers true at once, unlike the dialogs that wait for the window.
        assertAnswer(h.execute("ABACOM:PN:showLoading", "NO_LOADING|false|false|Wait"), "true");
        assertTrue(windowJs(), windowJs().contains(TextCodec.encodeString("Wait") + "\"; } AbacusWindowDialogController.showLoading();"));
        assertEquals(View.VISIBLE, window.getVisibility());
        assertAnswer(h.execute("ABACOM:PN:HL", "NO_LOADING|false|false"), "true");
        // HL leaves hideAll as the window's only script.
        assertEquals("AbacusWindowDialogController.hideAll();", windowJs());
        assertEquals(View.INVISIBLE, window.getVisibility());
    }

    @Test
    public void progressCancelReachesTheAskingPageAndLeavesTheWindowOpen() {
        // Shown, not answered yet.
        assertNull(h.execute("ABACOM:PN:SL", "NO_LOADING|false|false|Copying|true|false"));
        assertTrue(windowJs(), windowJs().contains("AbacusWindowDialogController.showProgress();"));
        // PCBC answers true to the asking page, while the window stays visible.
        assertAnswer(answer("PCBC", ""), "true");
        assertEquals(View.VISIBLE, window.getVisibility());
    }
}
