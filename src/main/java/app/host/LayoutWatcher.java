/*
 * Watches global layout passes of the activity's container view to estimate the soft keyboard's
 * height. Each pass compares the display height with the bottom of the window's visible frame and
 * stores the difference in the activity's shared keyboardHeight. When that value changes, it asks
 * the activity for an unforced resizeLayout.
 */
package app.host;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Objects;

public final class LayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public final View rootView;

    public LayoutWatcher(MainActivity mainActivity, View view) {
        this.activity = mainActivity;
        this.rootView = view;
    }

    @Override
    public final void onGlobalLayout() {
        boolean z;
        MainActivity mainActivity = this.activity;
        View view = this.rootView;
        Objects.requireNonNull(mainActivity);
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mainActivity.self.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            // Example: on a 2340-pixel display with the visible frame ending at 1400, the gap is
            // 940, above the 351-pixel limit, so it counts as a keyboard. A frame ending at 2250
            // gives 90, which becomes 0.
            int gap = displayHeight - rect.bottom;
            // Small gaps are not treated as an open soft keyboard
            if (gap <= displayHeight * 0.15d) {
                gap = 0;
            }
            // The stored height is updated on every pass, but the resize runs only when it differs
            // from the last value.
            if (gap != mainActivity.keyboardHeight) {
                z = true;
            } else {
                z = false;
            }
            mainActivity.keyboardHeight = gap;
            // The resize is not forced, so resizeLayout still skips the rebuild if the layout
            // turns out unchanged.
            if (z) {
                mainActivity.resizeLayout(false);
            }
        } catch (Throwable th) {
            // Any failure is logged and swallowed, so a bad pass never stops later layout passes.
            th.printStackTrace();
        }
    }
}
