package app.bridge;

import app.host.ActivityMetricsProvider;

import java.util.Objects;

public final class NullCheckJob implements Runnable {
    public final MainController owner;

    @Override
    public final void run() {
        Objects.requireNonNull((ActivityMetricsProvider) owner.layoutProvider);
    }

    public NullCheckJob(MainController owner) {
        this.owner = owner;
    }
}
