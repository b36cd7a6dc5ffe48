/*
 * Pairs a controller with a startup callback; both are fixed at construction.
 */
package app.bridge;

import app.host.StartupCallback;

public final class StateHolder {

    public final MainController owner;
    public final StartupCallback startupCallback;

    public StateHolder(MainController owner, StartupCallback startupCallback) {
        this.owner = owner;
        this.startupCallback = startupCallback;
    }
}
