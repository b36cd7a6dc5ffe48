/*
 * Shows unzip progress in the controller's window dialog. Both progress methods post the same
 * HtmlUpdateProgressTask to the handler of the controller the view holds, so the dialog updates on
 * that handler's thread. The extra map is dropped.
 */
package app.bridge;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

import app.bridge.command.ProgressListener;
import app.host.callback.HtmlUpdateProgressTask;

import java.util.Map;

/**
 * Shows the unzip progress in the window dialog, posted to the controller's handler.
 */
public class WindowProgressListener implements ProgressListener {

    public final MainController owner;

    public WindowProgressListener(MainController owner) {
        this.owner = owner;
    }

    @Override
    public void reportProgress(int progress) {
        // The view's host is cast to MainController, so the window must belong to a
        // MainController.
        HtmlWindowView view = owner.htmlWindow;
        ((MainController) view.host).handler.post(new HtmlUpdateProgressTask(view, progress));
    }

    @Override
    public void publishProgress(int progress, Map<String, String> extra) {
        HtmlWindowView view = owner.htmlWindow;
        ((MainController) view.host).handler.post(new HtmlUpdateProgressTask(view, progress));
    }

    @Override
    public boolean isCancelled() {
        // No path here reports a cancel, so callers always see the task as running.
        return false;
    }
}
