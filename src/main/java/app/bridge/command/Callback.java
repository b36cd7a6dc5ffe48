package app.bridge.command;

import app.host.ActivityMetricsProvider;

/**
 * The activity's layout provider: the current layout as LayoutMetrics.
 */
public interface Callback extends ActivityMetricsProvider {
    LayoutMetrics getTransform();
}
