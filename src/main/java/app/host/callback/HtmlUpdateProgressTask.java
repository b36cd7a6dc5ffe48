/*
 * Runnable that pushes one progress value into the HTML window's dialog controller by evaluating a
 * script in its web view.
 */
package app.host.callback;

import app.util.JsScriptBuilder;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

public class HtmlUpdateProgressTask implements Runnable {

    public final HtmlWindowView window;
    public final int progress;

    public HtmlUpdateProgressTask(HtmlWindowView window, int progress) {
        this.window = window;
        this.progress = progress;
    }

    @Override
    public void run() {
        // For progress 45 the script is AbacusWindowDialogController.updateProgress(45); and no
        // range check is made here.
        String script = JsScriptBuilder.newBuilder("AbacusWindowDialogController.updateProgress(").append(progress).append(");").toString();
        window.webView.evaluateJavascript(script, null);
    }

}
