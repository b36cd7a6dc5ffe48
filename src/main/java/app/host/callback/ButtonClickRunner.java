/*
 * Runnable that asks the core view's e-book page web view to evaluate a script calling the
 * native-buttons controller's button2 action.
 */
package app.host.callback;

import hk.com.torvoria.android.lib.view.AbacusCoreView;

public class ButtonClickRunner implements Runnable {

    public final AbacusCoreView coreView;

    public ButtonClickRunner(AbacusCoreView abacusCoreView) {
        this.coreView = abacusCoreView;
    }

    @Override
    public void run() {
        try {
            // The null callback means the script's return value is never read.
            coreView.ebookPageView.getWebView().evaluateJavascript("BY_NativeButtonsController.button2ActionPerformed();", null);
        } catch (Exception e) {
            //ignore
        }
    }

}
