/*
 * Sets the requested orientation on the controller's core view and applies it. The page is then
 * told it succeeded by evaluating the script's callback with "true". Any exception, including a
 * host that is not a MainController, goes to ErrorReporter along with the host, the WebView and
 * the script.
 */
package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;
import app.host.ErrorReporter;

/**
 * Sets the device orientation and evaluates the callback JS.
 */
public class OrientationTask implements Runnable {

    public final AppHost host;
    public final int orientation;
    public final JsBridgeScript script;
    public final WebView webView;

    public OrientationTask(AppCommands owner, AppHost host, int orientation, JsBridgeScript script, WebView webView) {
        this.host = host;
        this.orientation = orientation;
        this.script = script;
        this.webView = webView;
    }

    @Override
    public void run() {
        try {
            MainController controller = (MainController) host;
            controller.coreView.setDeviceOrientation(orientation);
            controller.applyOrientation();
            // The callback is built only after applyOrientation returns, so the page never
            // receives "true" if applying the orientation throws.
            String output = script.buildCallbackScript("", "true");
            webView.evaluateJavascript(output, null);
        } catch (Exception e) {
            new ErrorReporter(e, host, webView, script).run();
        }
    }
}
