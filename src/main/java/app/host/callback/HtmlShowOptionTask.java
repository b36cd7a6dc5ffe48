/*
 * Runnable that evaluates, in the HTML window's web view, the respond script built from script
 * joined with a call that shows the option dialog. It then has the window's host show the HTML
 * window.
 */
package app.host.callback;

import app.bridge.MainController;
import app.bridge.command.JsBridgeScript;
import app.util.JsScriptBuilder;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

public class HtmlShowOptionTask implements Runnable {

    public final HtmlWindowView window;
    public final String script;

    public HtmlShowOptionTask(HtmlWindowView window, String script) {
        this.window = window;
        this.script = script;
    }

    @Override
    public void run() {
        String js = JsScriptBuilder.concat(JsBridgeScript.buildRespondScript(script), "AbacusWindowDialogController.showOptionDialog();");
        // After evaluation, the window's host, which must be a MainController for the cast, shows
        // the window.
        window.webView.evaluateJavascript(js, null);
        ((MainController) window.host).showHtmlWindow();
    }

}
