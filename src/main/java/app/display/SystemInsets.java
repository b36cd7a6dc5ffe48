/*
 * Reads the window's system-bar and cutout insets as a Rect of left, top, right and bottom pixels.
 * getInsets uses the root insets without a null check, so hasInsets must be true first.
 */
package app.display;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;

/**
 * The window's system insets (system bars and display cutout) once the window has them.
 */
public final class SystemInsets {

    public static boolean hasInsets(Activity activity) {
        return Build.VERSION.SDK_INT >= 23 && activity.getWindow().getDecorView().getRootWindowInsets() != null;
    }

    public static Rect getInsets(Activity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // From API 30 the typed insets include the display cutout; older versions fall back to the
        // system-window insets.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            return new Rect(i.left, i.top, i.right, i.bottom);
        }
        return new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
