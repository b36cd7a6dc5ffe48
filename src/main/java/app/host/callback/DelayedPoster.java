/*
 * Blocks the running thread for delay milliseconds, then posts action to the Handler of the page
 * view's controller, so action runs on that handler's thread rather than the sleeping one.
 */
package app.host.callback;

import android.os.Handler;

import app.bridge.MainController;

import hk.com.torvoria.android.lib.view.EBookPageView;

public class DelayedPoster implements Runnable {

    public final EBookPageView pageView;
    public final long delay;
    public final Runnable action;

    public DelayedPoster(EBookPageView pageView, long delay, Runnable action) {
        this.pageView = pageView;
        this.delay = delay;
        this.action = action;
    }

    @Override
    public void run() {
        try {
            // An interrupt ends the sleep early, and action is still posted.
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        // The page's controller must be a MainController, or this cast throws ClassCastException.
        MainController controller = (MainController) pageView.controller;
        Handler handler = controller.handler;

        handler.post(action);
    }

}
