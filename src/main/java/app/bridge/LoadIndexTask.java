package app.bridge;

import app.host.ResultHandler;

/**
 * Calls loadIndex() on the nested controller when it is set.
 */
public final class LoadIndexTask implements Runnable {

    public final MainController owner;

    public LoadIndexTask(MainController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        MainController c = ((ResultHandler) owner.resultListener).activity.activityView.controller;
        if (c != null) {
            c.loadIndex();
        }
    }
}
