package app.host.callback;

/**
 * Callback that carries no data; implementers react in call.
 */
public interface VoidCallback {
    void call();
}
