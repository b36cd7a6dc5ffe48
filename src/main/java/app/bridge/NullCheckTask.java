/*
 * When run, throws NullPointerException if the controller's layoutProvider is null, and does
 * nothing otherwise, so the check uses the provider's value at the time the task runs.
 */
package app.bridge;

import app.host.ActivityMetricsProvider;

import java.util.List;
import java.util.Objects;

public final class NullCheckTask implements Runnable {

    public final MainController owner;
    public final List items;

    public NullCheckTask(MainController owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        ActivityMetricsProvider d = owner.layoutProvider;
        Objects.requireNonNull(d);
    }
}
