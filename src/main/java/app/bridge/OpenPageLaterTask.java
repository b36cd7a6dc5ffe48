package app.bridge;

/**
 * Opens a file in the media view and updates it.
 */
public class OpenPageLaterTask implements Runnable {

    public final MainController owner;
    public final String url;

    public OpenPageLaterTask(MainController owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        owner.mediaView.openFile(url, false);
        MainController.updateMediaView(owner, true, true, false);
    }
}
