package app.bridge;

import android.widget.ScrollView;

/**
 * Scrolls the scroll view to the given offset from its top (the touched point above the keyboard).
 */
public final class ScrollTask implements Runnable {
    public final ScrollView scrollView;
    public final int offset;

    public ScrollTask(ScrollView scrollView, int offset) {
        this.scrollView = scrollView;
        this.offset = offset;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, offset);
    }
}
