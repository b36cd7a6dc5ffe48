/*
 * Runs on the controller's handler: loads the loader's page into the media view with its keep-open
 * flag, then shows the view without close or save buttons.
 */
package app.bridge;

public class DelayedMediaShow implements Runnable {
    public final DelayedMediaLoader loader;

    public DelayedMediaShow(final DelayedMediaLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.owner.mediaView.loadPage(loader.url, loader.keepOpen);
        MainController.updateMediaView(loader.owner, true, false, false);

    }
}
