/*
 * Callback that receives a single yes-or-no answer, passed as confirmed to onResult.
 */
package app.host.callback;

public interface BoolCallback {
    void onResult(boolean confirmed);
}
