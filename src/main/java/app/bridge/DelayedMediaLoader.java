/*
 * Waits 200 ms on the executor thread that runs it, then posts a DelayedMediaShow to the
 * controller's handler so that the page loads on the handler's thread. An interrupted sleep still
 * posts.
 */
package app.bridge;

public class DelayedMediaLoader implements Runnable {
    public final MainController owner;
    public final String url;
    public final boolean keepOpen;

    public DelayedMediaLoader(MainController owner, String url, boolean keepOpen) {
        this.owner = owner;
        this.url = url;
        this.keepOpen = keepOpen;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(200L);
        } catch (Throwable ex) {
        }
        owner.handler.post(new DelayedMediaShow(this));
    }
}
