package app.host.callback;

/**
 * Callback that carries no data; implementers react in onNotify.
 */
public interface VoidCallback {
    void onNotify();
}
