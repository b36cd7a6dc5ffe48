package app.bridge;

import app.host.callback.VoidCallback;

public final class HideViewCallback implements VoidCallback {

    public final MainController.UnzipTask owner;

    public HideViewCallback(MainController.UnzipTask owner) {
        this.owner = owner;
    }

    @Override
    public final void call() {
        MainController.initModules(owner.mainController, false);
    }
}
