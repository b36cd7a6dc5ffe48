package app.host;

import app.bridge.command.ResultListener;

/**
 * What the activity's layout provider gives besides the layout: the activity's result listener.
 */
public interface ActivityMetricsProvider {
    ResultListener getResultListener();
}
