/*
 * Sends DN, user-data and default-route commands to a freshly started harness and checks the
 * views, activity state and answers that come back. setUp keeps the core view that existed at
 * start. Commands that swap the core view, such as UM, must therefore be checked through
 * h.controller.coreView instead. The static answer helper pulls the result text out of the
 * returned script and is shared with the YP tests.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import app.bridge.UserDataHolder;
import app.bridge.command.ModuleConfig;
import app.bridge.command.TextCodec;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import hk.com.torvoria.android.lib.ACEng;
import hk.com.torvoria.android.lib.view.AbacusCoreView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** View, token, module and user-data commands (DN family and the default route). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ViewCommandTest {

    private AppHarness h;
    /**
     * Captured once in setUp; it stops naming the live core view if a test replaces it.
     */
    private AbacusCoreView core;

    @Before
    public void setUp() {
        h = AppHarness.start();
        core = h.controller.coreView;
    }

    /** The result the page is answered with (the nativeRespond text). */
    static String answer(String js) {
        // The marker is 15 characters long, so start points just past its opening quote; when the
        // marker is missing, indexOf gives -1 and start becomes 14, which the assertion rejects.
        int start = js.indexOf("textContent = \"") + 15;
        assertTrue(js, start >= 15 && js.contains("nativeCallBack(\"cb\")"));
        // The result runs from start up to the next quote-semicolon pair.
        return js.substring(start, js.indexOf("\";", start));
    }

    @Test
    public void setUserTokenThenGetUserTokenGivesATokenOfThatUser() throws Exception {
        // The plain token joins four fields with underscores; EAMS2 wraps it, EABM wraps its UTF-8
        // bytes, and TextCodec.encode turns the result into text.
        String token = new String(TextCodec.encode(ACEng.EABM(ACEng.EAMS2("11_user42_22_school7").getBytes("UTF-8"))));
        assertEquals("true", answer(h.execute("ABACOM:DN:SUT", token)));
        String got = answer(h.execute("ABACOM:DN:GUT", ""));
        // Unwraps in the reverse order; splitting "11_user42_22_school7" on "_" puts the user at
        // index 1 and the school at index 3.
        String[] parts = ACEng.DAMS2(new String(ACEng.DABM(TextCodec.decode(got)), "UTF-8")).split("_");
        assertEquals("user42", parts[1]);
        assertEquals("school7", parts[3]);
    }

    @Test
    public void updateModuleSwitchesToTheConfiguredModulesViewAndLoadsItsIndex() {
        // As initModules reads it from a ModuleConfig.json that names the module.
        h.controller.moduleConfig = new Gson().fromJson("{\"entries\":{\"m2\":{}}}", ModuleConfig.class);
        // Kept to prove that UM built a new core view and detached this one.
        AbacusCoreView first = h.controller.coreView;
        assertEquals("true", answer(h.execute("ABACOM:DN:UM", "m2")));
        AbacusCoreView m2 = h.controller.coreView;
        // m2 must be attached in place of the first view, which must have no parent left.
        assertTrue(m2 != first && m2.getModuleName().equals("m2") && m2.getParent() != null && first.getParent() == null);
        assertTrue(shadowOf(m2.getMainView().getWebView()).getLastLoadedUrl().endsWith("/index.html"));
    }

    private String read(String command) {
        // Sends the command with an empty request and decodes the TextCodec answer.
        return TextCodec.decodeString(answer(h.execute(command, "")));
    }

    @Test
    public void userDataAndChildProfileSurviveARestartUntilResetOrLogOut() {
        String user = "{\"name\":\"Amy\",\"className\":\"3A\",\"school\":\"S7\"}";
        String kid = "{\"name\":\"Ben\",\"grade\":\"P1\"}";
        // SUD stores user data and SHS the child profile, both sent TextCodec-encoded; the JSON is
        // compared parsed, so key order and spacing do not matter.
        assertEquals("true", answer(h.execute("ABACOM:SUD", TextCodec.encodeString(user))));
        assertEquals("true", answer(h.execute("ABACOM:SHS", TextCodec.encodeString(kid))));
        assertEquals(JsonParser.parseString(user), JsonParser.parseString(read("ABACOM:GUD")));
        // A new process holds nothing; the saved session restores both.
        UserDataHolder.getInstance().userInfo = null;
        UserDataHolder.getInstance().kid = null;
        // A fresh harness must bring back both records from what the app saved.
        h = AppHarness.start();
        assertEquals(JsonParser.parseString(user), JsonParser.parseString(read("ABACOM:GUD")));
        assertEquals(JsonParser.parseString(kid), JsonParser.parseString(read("ABACOM:GSK")));
        // RLA empties the user data; it is then set again so that LE can be shown to empty both
        // user data and child profile.
        h.execute("ABACOM:DN:RLA", "");
        assertEquals("{}", read("ABACOM:GUD"));
        h.execute("ABACOM:SUD", TextCodec.encodeString(user));
        assertEquals("true", answer(h.execute("ABACOM:LE", "")));
        assertEquals("{}", read("ABACOM:GUD"));
        assertEquals("{}", read("ABACOM:GSK"));
    }

    @Test
    public void setDeviceOrientationTwoAsksForLandscape() {
        // Value 2 yields sensor landscape on the activity.
        assertEquals("true", answer(h.execute("ABACOM:DN:SDO", "2")));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, h.activity.getRequestedOrientation());
    }

    private WebView showModuleView() {
        // SMVS stores the page URL and answers true; SMV then shows the module view with that
        // page.
        assertEquals("true", answer(h.execute("ABACOM:DN:SMVS", "module/page.html")));
        h.execute("ABACOM:DN:SMV", "");
        return core.getModuleWebView().getWebView();
    }

    @Test
    public void moduleViewShowsTheUrlItWasSetUpWith() {
        WebView module = showModuleView();
        String url = shadowOf(module).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:") && url.endsWith("/module/page.html"));
        // Mode 3 goes with the module view shown; the back and reload tests expect 0 with the main
        // view.
        assertEquals(3, core.getCurrentWebViewMode());
        assertEquals(View.VISIBLE, core.getModuleWebView().getVisibility());
    }

    @Test
    public void backToMainViewLeavesTheModuleView() {
        WebView module = showModuleView();
        h.execute(module, "ABACOM:DN:BTMV", "");
        assertEquals(0, core.getCurrentWebViewMode());
        assertEquals(View.VISIBLE, core.getMainView().getVisibility());
        assertEquals("about:blank", shadowOf(module).getLastLoadedUrl());
    }

    @Test
    public void reloadApplicationReloadsTheMainPage() {
        WebView module = showModuleView();
        WebView main = core.getMainView().getWebView();
        // Loading another URL first proves that the later index.html load comes from RLA.
        main.loadUrl("file:///elsewhere.html");
        h.execute(module, "ABACOM:DN:RLA", "");
        // RLA blanks the module view as well as reloading the main page.
        assertEquals("about:blank", shadowOf(module).getLastLoadedUrl());
        assertTrue(shadowOf(main).getLastLoadedUrl().endsWith("/index.html"));
        assertEquals(0, core.getCurrentWebViewMode());
    }

    @Test
    public void unknownViewCodeAnswersThroughTheErrorPath() {
        // Tests that expect an onnativeerror answer send SNEH first.
        h.execute("ABACOM:DN:SNEH", "");
        // LE2 matches no command, so the default route answers with UnknownException.
        String js = h.execute("ABACOM:LE2", "");
        assertTrue(js, js.contains("window.onnativeerror('UnknownException', 'No Suitable Commands is found !')"));
    }
}
