/*
 * Contract a long task uses to report percentages and poll for cancellation.
 */
package app.bridge.command;

import java.util.Map;

public interface ProgressListener {
    void reportProgress(int percent);

    void publishProgress(int percent, Map<String, String> values);

    boolean isCancelled();
}
