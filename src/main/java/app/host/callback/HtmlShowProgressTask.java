/*
 * Runnable that evaluates, in the HTML window's web view, the respond script built from script,
 * then a progress reset and a call showing the progress dialog. It then has the MainController
 * host show the window.
 */
package app.host.callback;

import app.bridge.MainController;
import app.bridge.command.JsBridgeScript;
import app.util.JsScriptBuilder;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

public class HtmlShowProgressTask implements Runnable {

    public final HtmlWindowView window;
    public final String script;

    public HtmlShowProgressTask(HtmlWindowView window, String script) {
        this.window = window;
        this.script = script;
    }

    @Override
    public void run() {
        // Progress is set to 0 before showing, so the bar starts from zero rather than from any
        // earlier value.
        String js = JsScriptBuilder.concat(JsBridgeScript.buildRespondScript(script), "AbacusWindowDialogController.updateProgress(0);");
        js = JsScriptBuilder.concat(js, "AbacusWindowDialogController.showProgress();");
        window.webView.evaluateJavascript(js, null);
        ((MainController) window.host).showHtmlWindow();
    }

}
