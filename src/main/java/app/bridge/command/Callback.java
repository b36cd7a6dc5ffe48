package app.bridge.command;

import app.host.ActivityMetricsProvider;

/**
 * The activity's layout provider: the current layout as an ImageTransform.
 */
public interface Callback extends ActivityMetricsProvider {
    ImageTransform getTransform();
}
