package app.host.callback;

/**
 * Told when the page's progress window is cancelled (PCBC). An implementer with nothing to stop
 * keeps the empty default.
 */
public interface ProgressCancelCallback {
    default void cancelLoading() {
    }
}
