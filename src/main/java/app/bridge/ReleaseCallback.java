/*
 * When called, calls onReady(false) on the wrapped StartupCallback.
 */
package app.bridge;

import app.host.StartupCallback;
import app.host.callback.VoidCallback;

public final class ReleaseCallback implements VoidCallback {

    public final StartupCallback owner;

    public ReleaseCallback(StartupCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void call() {
        owner.onReady(false);
    }
}
