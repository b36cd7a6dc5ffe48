package app.bridge;

/**
 * Marks that the views were left for the main view or a cleared page, so their state is reset.
 */
public class ViewState {

    private static ViewState instance;

    public boolean pendingReset = false;

    public static synchronized ViewState getInstance() {
        if (instance == null) {
            instance = new ViewState();
        }
        return instance;
    }

    public void setPendingReset(boolean pendingReset) {
        this.pendingReset = pendingReset;
    }
}
