package app.host.callback;

/**
 * Receives the index chosen in the option list window (OBC).
 */
public interface OptionListCallback {
    void onResult(int index);
}
