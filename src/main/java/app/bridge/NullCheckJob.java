package app.bridge;

import app.host.ActivityMetricsProvider;

import java.util.Objects;

public final class NullCheckJob implements Runnable {
    public final MainController referenceOne;

    @Override
    public final void run() {
        Objects.requireNonNull((ActivityMetricsProvider) referenceOne.appDelegate);
    }

    public NullCheckJob(MainController referenceOne) {
        this.referenceOne = referenceOne;
    }
}
