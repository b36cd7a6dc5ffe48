/*
 * Runs one download command off the UI thread and shows its progress in the host's HTML window.
 * The switch passes this task, as a ProgressListener, to a NativeBridge download method; the
 * Runnable it returns, or an ErrorReporter on failure, is posted with runOnUi. Progress updates
 * are throttled to one per 100 ms except at 100 percent or more, and are rescaled from a per-stage
 * percentage into an overall figure using stage, completedSteps and totalSteps, public fields this
 * class never changes after construction.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.MainController;
import app.bridge.NativeBridge;
import app.host.AppHost;
import app.host.ErrorReporter;
import app.host.callback.HtmlUpdateProgressTask;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DownloadTask implements Runnable, ProgressListener {

    public final WebView webView;
    public final AppHost host;
    public final JsBridgeScript callback;
    public final String command;
    /**
     * Returned by isCancelled; nothing in this class sets it.
     */
    public boolean cancelled = false;
    /**
     * Time in ms of the last posted update; set in the constructor, so an update within 100 ms of
     * construction is dropped unless it is at least 100.
     */
    public long lastUpdateTime = -1;
    /**
     * Selects the scaling in publishProgress: 0 fills the first half of a step, 1 the third
     * quarter and 2 the last quarter.
     */
    public int stage = 0;
    public int completedSteps = 0;
    /**
     * Used as a divisor, so a value of zero makes publishProgress throw ArithmeticException for
     * stages 0, 1 and 2.
     */
    public int totalSteps = 1;

    public DownloadTask(AppHost host, WebView webView, String command, JsBridgeScript callback) {
        this.command = command;
        this.callback = callback;
        this.host = host;
        this.webView = webView;
        Date dt = new java.util.Date();
        lastUpdateTime = dt.getTime();
    }

    @Override
    public void reportProgress(int percent) {
        publishProgress(percent, new HashMap<String, String>());
    }

    @Override
    public void publishProgress(int percent, Map<String, String> values) {
        int percentage = percent;
        Date dt = new java.util.Date();
        // Updates under 100 ms after the last posted one are dropped, but a percent of 100 or more
        // always passes so the final value reaches the window.
        if (percent >= 100 || (dt.getTime() - lastUpdateTime) >= 100) {
            lastUpdateTime = dt.getTime();
            if (stage == 0) {
                // Example: totalSteps 2, completedSteps 1, percent 60 gives 60/4 + 100/2 = 15 + 50
                // = 65; each term is truncated by integer division.
                percentage = percent / (totalSteps * 2) + completedSteps * 100 / totalSteps;
            } else if (stage == 1) {
                // Example: totalSteps 2, completedSteps 1, percent 60 gives 60/8 + 50/2 + 100/2 =
                // 7 + 25 + 50 = 82.
                percentage = percent / (totalSteps * 4) + 50 / totalSteps
                        + completedSteps * 100 / totalSteps;
            } else if (stage == 2) {
                // Stage 2 fills the last quarter, summed before one division so that the last
                // step ends at 100; any other stage posts percent unscaled.
                percentage = (percent / 4 + 75 + completedSteps * 100) / totalSteps;
            }
            final MainController _controller = (MainController) host;
            // The progress task goes to the handler of the window's own host, cast to
            // MainController, rather than through runOnUi.
            final HtmlWindowView htmlWindow = _controller.htmlWindow;
            ((MainController) htmlWindow.host).handler.post(new HtmlUpdateProgressTask(htmlWindow, percentage));
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {

        Runnable runnable = null;
        try {

            switch (command) {
                // Short codes and long names reach the same NativeBridge method; "DABC" calls
                // downloadBook while both dashboard-mode names call downloadBookUnit.
                case "DBPV3":
                    NativeBridge nativeBridge = NativeBridge.getInstance();
                    runnable = nativeBridge.downloadResourcePack(this, host, webView, callback);
                    break;
                case "downloadBookPatchV3":
                    nativeBridge = NativeBridge.getInstance();
                    runnable = nativeBridge.downloadResourcePack(this, host, webView, callback);
                    break;
                case "DABC":
                    nativeBridge = NativeBridge.getInstance();
                    runnable = nativeBridge.downloadBook(this, host, webView, callback);
                    break;
                case "downloadBookContentByDashboardMode":
                    nativeBridge = NativeBridge.getInstance();
                    runnable = nativeBridge.downloadBookUnit(this, host, webView, callback);
                    break;
                case "DBCDM":
                    nativeBridge = NativeBridge.getInstance();
                    runnable = nativeBridge.downloadBookUnit(this, host, webView, callback);
                    break;
                case "downloadBookContentForEditor":
                    break;
                case "UBZTSFE":
                    break;
                case "DBCFE":
                    break;
                case "uploadBookZipToServerForEditor":
                    break;
                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable e) {
            // Throwable is caught, so Errors raised while the download runs are also reported to
            // the page.
            runnable = new ErrorReporter(e, host, webView, callback);
        }
        final MainController _controller = (MainController) host;
        _controller.runOnUi(runnable);
    }
}
