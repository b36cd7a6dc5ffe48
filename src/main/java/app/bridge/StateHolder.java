package app.bridge;

import app.host.StartupCallback;

public final class StateHolder {

    public final MainController owner;
    public final StartupCallback errorReporter;

    public StateHolder(MainController owner, StartupCallback errorReporter) {
        this.owner = owner;
        this.errorReporter = errorReporter;
    }
}
