package app.host;

import app.bridge.LoadIndexTask;
import app.bridge.AgreementLoader;
import app.bridge.MainController;

import hk.com.torvoria.android.lib.view.AbacusActivityView;

import java.util.Objects;

/**
 * Starts the agreement load once the startup window dialog reports whether it is ready.
 */
public final class StartupCallback {
    public final MainActivity activity;
    /** Set while a start-up runs (from the dialog's ready signal); a failed start-up clears it. */
    public boolean locked = false;

    public StartupCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Only a true result acts. It forces a full layout refresh and then queues agreement loading.
     * A false result does nothing.
     */
    public final void onReady(boolean z) {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        if (z) {
            mainActivity.resizeLayout(true);
            AbacusActivityView abacusActivityView = mainActivity.activityView;
            ResultHandler resultHandler = new ResultHandler(mainActivity);
            MainController mainController = abacusActivityView.controller;
            if (mainController != null) {
                // The handler is stored before the loader is queued, so it is already in place
                // when the loader runs.
                mainController.resultListener = resultHandler;
                mainController.handler.post(new AgreementLoader(mainController));
            }
        }
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * After the modules are read: with the resources unpacked the main page loads (through the
     * result listener that onReady set); otherwise start-up ends here, unlocked.
     */
    public final void onStartup(boolean unzipped) {
        MainController mainController = this.activity.activityView.controller;
        if (unzipped) {
            mainController.handler.post(new LoadIndexTask(mainController));
        } else {
            setLocked(false);
        }
    }
}
