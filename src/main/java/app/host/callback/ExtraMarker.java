package app.host.callback;

/**
 * Receives the answer of the prompt window (PBC): whether it was confirmed, and the text entered.
 */
public interface ExtraMarker {
    void runWithExtra(boolean confirmed, String text);
}
