package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start launcher (not part of the test run): mvn -q test -Dtest=StartApp
 * starts the app from AndroidISol and prints what the screen shows. With -Dcmd=ABACOM:PN:EF
 * -Dreq='NO_LOADING|false|false|index.html' it then sends that one command to the main web view (or to
 * -Dview=window|media) and prints the JavaScript the app evaluated in answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHarness h = AppHarness.start();
        System.out.println("== started " + h.activity.getClass().getName() + "; the screen:");
        print(h.activity.getWindow().getDecorView(), "");
        String cmd = System.getProperty("cmd");
        if (cmd != null && !cmd.isEmpty()) {
            String view = System.getProperty("view", "main");
            WebView wv = view.equals("window") ? h.controller.htmlWindow.webView
                    : view.equals("media") ? h.controller.mediaView.webView : h.mainWebView();
            String js = h.execute(wv, cmd, System.getProperty("req", ""));
            System.out.println("== " + cmd + " on the " + view + " web view answered:\n" + js);
        }
    }

    /** The app's own views and every web view, with visibility and the URL each loaded. */
    private static void print(View v, String indent) {
        String name = v.getClass().getName();
        boolean own = !name.startsWith("android.") && !name.startsWith("com.android.");
        if (own || v instanceof WebView) {
            String id = "";
            try {
                id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException ex) {
                // no name
            }
            String url = v instanceof WebView ? " url=" + shadowOf((WebView) v).getLastLoadedUrl() : "";
            System.out.println(indent + v.getClass().getSimpleName() + id
                    + (v.isShown() ? " VISIBLE" : " hidden") + url);
            indent += "  ";
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent);
            }
        }
    }
}
