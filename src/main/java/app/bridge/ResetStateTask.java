/*
 * Returns the app to its starting state. It drops the secondary web view and stops every server
 * and UDP session through the shared manager. It also clears MDM state, pending command callbacks,
 * results and tasks, the view state cache, the user info and the user token. It then blanks every
 * web view in each core view, resets the eBook view, and posts a ModuleCheckTask. A failure at any
 * step skips the steps after it and is reported through ErrorReporter with the controller's owner.
 */
package app.bridge;

import hk.com.torvoria.android.lib.view.AbacusCoreView;
import hk.com.torvoria.android.lib.view.EBookPageView;

import app.host.ErrorReporter;

import java.util.Iterator;

/**
 * Resets the state of the application.
 */
public final class ResetStateTask implements Runnable {

    public final MainController owner;

    public ResetStateTask(MainController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        MainController c = this.owner;
        try {
            c.secondaryWebView = null;
            NetworkApiManager.getInstance().stopAllServers();
            NetworkApiManager.getInstance().releaseAllUdp();
            MdmManager mdm = MdmManager.getInstance();
            mdm.enabled = false;
            mdm.studentSynchronized = false;
            mdm.stateJson = "{}";
            mdm.items.clear();
            AppCommands commands = AppCommands.getInstance();
            commands.callbacks.clear();
            commands.results.clear();
            // Mark every running task as cancelled before dropping them
            Iterator<AppCommands.PendingTask> iterator = commands.tasks.values().iterator();
            while (iterator.hasNext()) {
                iterator.next().cancelled = true;
            }
            commands.tasks.clear();
            NativeBridge.getInstance().viewStateCache.clear();
            UserDataHolder.getInstance().userInfo = null;
            c.appConfig.setUserToken("");

            // Each web view is replaced with about:blank rather than destroyed. The eBook view is
            // then put back to the main pane in single-page mode, and the core view is marked not
            // loaded.
            for (AbacusCoreView view : c.coreViews.values()) {
                view.getMainView().webView.loadUrl("about:blank");
                view.getModuleWebView().webView.loadUrl("about:blank");
                view.getExerciseView().webView.loadUrl("about:blank");
                view.getMDMWebView().webView.loadUrl("about:blank");
                view.getYPWebView().getPageView().loadUrl("about:blank");
                view.getYPWebView().getSearchView().loadUrl("about:blank");
                view.getEBookPageView().getWebView().loadUrl("about:blank");
                view.getEBookPageView().getSplitPaneWebView().loadUrl("about:blank");
                view.getEBookPageView().getTextSearchWebView().loadUrl("about:blank");
                view.getEBookPageView().getSplitPaneTextSearchWebView().loadUrl("about:blank");
                view.getEBookPageView().getToolsWebView().loadUrl("about:blank");
                view.getEBookPageView().getSplitPaneToolsWebView().loadUrl("about:blank");
                view.getEBookPageView().setActivePane(EBookPageView.ActivePane.MAIN_PAGE_ACTIVE, false);
                view.getEBookPageView().setPageMode(EBookPageView.PageMode.SINGLE_PAGE_MODE);
                view.getEBookPageView().resetSplitPaneState();
                view.getEBookPageView().refreshViews();
                view.setLoaded(false);
            }

            // The module check is posted to the handler, so it runs after this task finishes, on
            // the handler's thread.
            c.handler.post(new ModuleCheckTask(c));
        } catch (Exception ex) {
            new ErrorReporter(ex, c.owner, null, null).run();
        }
    }
}
