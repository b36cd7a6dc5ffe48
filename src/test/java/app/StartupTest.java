/*
 * Drives app start-up and lifecycle callbacks through Robolectric and reads back the URLs and
 * scripts the web views received. AppHarness.launch stops at the agreement page, while
 * AppHarness.start is used once start-up has reached index.html. The config test relies on start
 * failing with an AssertionError whose message carries the window dialog's script. The permission
 * test skips the harness and builds the activity alone to see the native dialog.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.bridge.command.TextCodec;
import app.host.AppConfig;

import hk.com.torvoria.android.isolution.AndroidISol;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up from AndroidISol to index.html, its config error path, and the lifecycle notices. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartupTest {

    @Test
    public void startUpShowsTheAgreementThenUnpacksAssetZipAndLoadsIndex() {
        // launch leaves the agreement page open, so the steps after it show what accepting it
        // triggers.
        AppHarness h = AppHarness.launch();
        assertEquals("file:///android_asset/windowdialog/agreement.html", shadowOf(h.mainWebView()).getLastLoadedUrl());
        // The agreement is on top: the window dialog is hidden.
        assertEquals(View.INVISIBLE, h.controller.htmlWindow.getVisibility());
        // Accepting with "true" makes the window dialog visible and lets start-up go on to unpack
        // and load index.html.
        h.execute("ABACOM:LI:AA", "true");
        assertEquals(View.VISIBLE, h.controller.htmlWindow.getVisibility());
        File root = new File(AppConfig.rootPath);
        assertEquals("file://" + AppConfig.rootPath + "/index.html", shadowOf(h.mainWebView()).getLastLoadedUrl());
        // All five files must exist under the root once the bundled zip has been unpacked.
        for (String name : new String[]{"index.html", "initAba.xml", "ModuleConfig.json", "f.m", "accepted.m"}) {
            assertTrue(name, new File(root, name).isFile());
        }
        // The domain comes from the unpacked initAba.xml, since nothing in this test redirects it.
        assertEquals("127.0.0.1:8089", h.controller.appConfig.domain);
        // The unzip progress went to the window dialog.
        assertEquals("AbacusWindowDialogController.updateProgress(100);",
                shadowOf(h.controller.htmlWindow.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void configWithoutDomainEndsInTheCode8Alert() throws Exception {
        // Installed before: same f.m (no unzip), agreement accepted, but initAba.xml lacks <domain>.
        File root = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".ABA_iSolution");
        // Prepares files under .ABA_iSolution in the external files dir so that start-up finds
        // them already in place.
        root.mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("f.m")) {
            Files.write(new File(root, "f.m").toPath(), in.readAllBytes());
        }
        Files.write(new File(root, "accepted.m").toPath(), "0".getBytes(StandardCharsets.UTF_8));
        // The config has appname, localresource and mode but no domain element, which start-up
        // reports with code 8.
        Files.write(new File(root, "initAba.xml").toPath(),
                "<appname>x</appname><localresource>y</localresource><mode>1</mode>".getBytes(StandardCharsets.UTF_8));
        String shown = null;
        // Only the harness's AssertionError is caught; any other exception escapes and fails the
        // test.
        try { // The harness fails as index.html is not reached; its message shows the window dialog.
            AppHarness.start();
        } catch (AssertionError ex) {
            shown = ex.getMessage();
        }
        assertTrue(shown, shown != null && shown.contains("AbacusWindowDialogController.showAlert();"));
        // The error text reaches the page TextCodec-encoded, so both expected messages are encoded
        // the same way before searching; either language passes.
        assertTrue(shown, shown.contains(TextCodec.encodeString("java.lang.Exception: The configuration file contains errors! [ Code: 8 ]"))
                || shown.contains(TextCodec.encodeString("java.lang.Exception: 配置檔案發生錯誤! [ Code: 8 ]")));
    }

    @Test
    public void deniedPermissionEndsInTheNativeDialog() {
        AndroidISol activity = Robolectric.buildActivity(AndroidISol.class).setup().get();
        // Request code 100 with result -1, which is PackageManager.PERMISSION_DENIED, for the
        // camera permission.
        activity.onRequestPermissionsResult(100, new String[]{"android.permission.CAMERA"}, new int[]{-1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.initFailure, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachThePages() {
        AppHarness h = AppHarness.start();
        h.activity.onPause();
        // Each callback is followed by idle so posted scripts get evaluated; pause reaches the
        // main web view, resume the core view's MDM web view.
        h.idle();
        assertEquals("if(window.oninactive) {window.oninactive();}", shadowOf(h.mainWebView()).getLastEvaluatedJavascript());
        h.activity.onResume();
        h.idle();
        assertEquals("if (window.onviewactive) { window.onviewactive(); }",
                shadowOf(h.controller.coreView.getMDMWebView().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void pickedFileReturnsToTheAskingPage() {
        AppHarness h = AppHarness.start();
        WebView page = h.controller.coreView.getExerciseView().getWebView();
        h.execute(page, "ABACOM:PN:OFC", "NO_LOADING|false|false|image");
        // Request code 2 carries the picked file; the answer must land on the exercise page that
        // sent OFC, not on the main web view, and include the encoded path.
        h.activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/data/pic.png"))));
        h.idle();
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.contains(TextCodec.encodeString("/data/pic.png")) && js.contains("nativeCallBack(\"cb\")"));
    }

    @Test
    public void backInTheEBookModePressesButton2() {
        AppHarness h = AppHarness.start();
        // STNV with 1 is sent first; back then reaches the e-book page view as a button2 press.
        h.execute("ABACOM:DN:STNV", "1");
        h.activity.onBackPressed();
        h.idle();
        assertEquals("BY_NativeButtonsController.button2ActionPerformed();",
                shadowOf(h.controller.coreView.getEBookPageView().getWebView()).getLastEvaluatedJavascript());
    }
}
