/*
 * Sets the media view's viewing file path to the empty string, then refreshes the media view with
 * all three update flags false.
 */
package app.bridge;

/**
 * Clears the viewing file path.
 */
public class ClearFilePathTask implements Runnable {

    public final MainController owner;

    public ClearFilePathTask(MainController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.mediaView.setViewingFilePath("");
        MainController.updateMediaView(owner, false, false, false);
    }
}
