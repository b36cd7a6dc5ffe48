/*
 * A VoidCallback that, when called, runs MainController.initModules for the controller held by its
 * owning UnzipTask, always passing false.
 */
package app.bridge;

import app.host.callback.VoidCallback;

public final class InitModulesCallback implements VoidCallback {

    public final MainController.UnzipTask owner;

    public InitModulesCallback(MainController.UnzipTask owner) {
        this.owner = owner;
    }

    @Override
    public final void call() {
        MainController.initModules(owner.mainController, false);
    }
}
