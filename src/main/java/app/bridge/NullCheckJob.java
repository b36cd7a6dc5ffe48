/*
 * Runnable that throws NullPointerException when the owner's layoutProvider is null and otherwise
 * does nothing.
 */
package app.bridge;

import java.util.Objects;

public final class NullCheckJob implements Runnable {
    public final MainController owner;

    @Override
    public final void run() {
        Objects.requireNonNull(owner.layoutProvider);
    }

    public NullCheckJob(MainController owner) {
        this.owner = owner;
    }
}
