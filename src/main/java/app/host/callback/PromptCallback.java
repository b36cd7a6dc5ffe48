package app.host.callback;

/**
 * Receives the answer of the prompt window (PBC): whether it was confirmed, and the text entered.
 */
public interface PromptCallback {
    void onResult(boolean confirmed, String text);
}
