/*
 * Shows the controller's unzip status text in a confirmation, reaching that controller through the
 * unzip task that created this runnable.
 */
package app.bridge;

/**
 * Opens a confirmation with the unzipStatusText.
 */
public final class UnzipStatusTask implements Runnable {

    public final MainController.UnzipTask owner;

    public UnzipStatusTask(MainController.UnzipTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        MainController c = owner.mainController;
        c.owner.showConfirm(c.unzipStatusText, false, false, null);
    }
}
