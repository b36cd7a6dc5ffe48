package app.bridge.command;

import app.host.ActivityMetricsProvider;

/**
 * The activity's layout provider: the current layout as LayoutMetrics.
 */
public interface LayoutProvider extends ActivityMetricsProvider {
    LayoutMetrics getLayoutMetrics();
}
