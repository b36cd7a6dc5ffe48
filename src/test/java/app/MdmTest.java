/*
 * Exercises the MN commands across three pages: the main page, the exercise view and the MDM view.
 * MdmManager's static instance is cleared before each harness starts, so status, registered
 * handlers and visibility from one test do not carry into the next. Commands are sent from a
 * chosen WebView through the harness. Their effects are read from each page's last evaluated
 * script or from the MDM view's visibility.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import app.bridge.MdmManager;
import app.bridge.command.TextCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MDM status, exchange data and force stop (MN). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MdmTest {

    /**
     * The success answer as it appears in the evaluated script, including the closing semicolon.
     */
    private static final String TRUE = "textContent = \"true\";";

    private AppHarness h;
    private WebView main;
    private WebView exercise;
    private WebView mdm;

    @Before
    public void setUp() {
        // Cleared before start so that the harness works with a fresh manager and not one left
        // over from an earlier test.
        MdmManager.instance = null;
        h = AppHarness.start();
        main = h.mainWebView();
        exercise = h.controller.coreView.getExerciseView().getWebView();
        mdm = h.controller.getMDMWebView().getWebView();
    }

    private static String js(WebView wv) {
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    @Test
    public void statusSetIsReturned() {
        assertTrue(h.execute("ABACOM:MN:SMS", "{\"locked\":true}").contains(TRUE));
        String js = h.execute("ABACOM:MN:GMS", "");
        // The status comes back in its TextCodec-encoded form, not as raw JSON.
        assertTrue(js, js.contains("textContent = \"" + TextCodec.encodeString("{\"locked\":true}") + "\";"));
    }

    @Test
    public void exchangeDataReachesEveryRegisteredPageUntilCleared() {
        // Each page registers itself with SEDH. Only registered pages receive the payloads that
        // NEDH sends later.
        h.execute(exercise, "ABACOM:MN:SEDH", "");
        h.execute(mdm, "ABACOM:MN:SEDH", "");
        assertTrue(h.execute(main, "ABACOM:MN:NEDH", "first").contains(TRUE));
        for (WebView wv : new WebView[] {exercise, mdm}) {
            assertTrue(js(wv), js(wv).contains(TextCodec.encodeString("first")));
            assertTrue(js(wv).contains("window.onexchangedata()"));
        }

        // After CEDH from the MDM page, only the exercise page still receives the payload, so
        // clearing applies to the page that sends it.
        h.execute(mdm, "ABACOM:MN:CEDH", "");
        h.execute(main, "ABACOM:MN:NEDH", "second");
        assertTrue(js(exercise).contains(TextCodec.encodeString("second")));
        assertFalse(js(mdm).contains(TextCodec.encodeString("second")));
    }

    @Test
    public void mdmViewBecomesVisibleAndLocks() {
        assertEquals(View.INVISIBLE, h.controller.getMDMWebView().getVisibility());
        assertTrue(h.execute("ABACOM:MN:SMVV", "true").contains(TRUE));
        assertEquals(View.VISIBLE, h.controller.getMDMWebView().getVisibility());
        assertTrue(MdmManager.getInstance().mdmViewVisible);
    }

    @Test
    public void forceStopCallsTheRequesterBackWhenTheMdmPageFinishes() {
        // FSM gives no immediate answer (null). The main page is answered only when the MDM page
        // sends FFSM.
        assertNull(h.execute(main, "ABACOM:MN:FSM", ""));
        assertTrue(js(mdm), js(mdm).contains("window.onforcestopmdm()"));

        h.execute(mdm, "ABACOM:MN:FFSM", "");
        assertTrue(js(main), js(main).contains(TRUE));
    }
}
