package app.bridge;

/**
 * Run when the app pauses and when it restarts: while the app is ready, the modules are checked
 * again against the user token, which may have changed while the app was away.
 */
public final class MainAppActiveTask implements Runnable {
    public final MainController owner;
    public final boolean ready;

    public MainAppActiveTask(MainController owner, boolean ready) {
        this.owner = owner;
        this.ready = ready;
    }

    @Override
    public final void run() {
        if (ready) {
            owner.refreshModules();
        }
    }
}
