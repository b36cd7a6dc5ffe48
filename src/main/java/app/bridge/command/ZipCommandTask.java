/*
 * Runs one file or archive command and posts its outcome to the UI thread. The command name picks
 * an AppCommands method, which receives this task as its ProgressListener and returns the Runnable
 * to post; any Throwable becomes an ErrorReporter instead. Progress percentages go unscaled to the
 * host's HTML window, at most one per 100 ms except for values of 100 or more.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.AppCommands;
import app.bridge.MainController;
import app.host.AppHost;
import app.host.ErrorReporter;
import app.host.callback.HtmlUpdateProgressTask;

import hk.com.torvoria.android.lib.view.HtmlWindowView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ZipCommandTask implements Runnable, ProgressListener {
    public final WebView webView;
    public final AppHost host;
    public final JsBridgeScript callback;
    public final String command;
    /**
     * Only read by isCancelled; nothing in this class sets it.
     */
    public boolean cancelled = false;
    public long lastUpdateTime = -1;
    public int stage = 0;
    public int weight = 1;

    public ZipCommandTask(AppHost host, WebView webView, String command, JsBridgeScript callback) {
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
        Date dt = new java.util.Date();
        // Example: with the last update at 1000 ms, a 40 at 1050 ms is dropped, a 40 at 1100 ms is
        // posted, and a 100 is posted at any time.
        if (percent >= 100 || (dt.getTime() - lastUpdateTime) >= 100) {
            lastUpdateTime = dt.getTime();
            final MainController _controller = (MainController) host;
            // Posted on the handler of the window's own host rather than through runOnUi.
            final HtmlWindowView htmlWindow = _controller.htmlWindow;
            ((MainController) htmlWindow.host).handler.post(new HtmlUpdateProgressTask(htmlWindow, percent));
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
                // Unlike the paired names in the other dispatchers, "RSDF" and
                // "requestServerDownloadFile" call two different AppCommands methods, as do "EZF"
                // and "extractZipFile".
                case "RSDF":
                    runnable = AppCommands.getInstance().requestServerDownloadFile(this, host, webView, callback);
                    break;
                case "requestServerDownloadFile":
                    runnable = AppCommands.getInstance().handleRequestServerDownloadFile(this, host, webView, callback);
                    break;
                case "SFTS":
                    runnable = AppCommands.getInstance().syncFileToStudent(this, host, webView, callback);
                    break;
                case "EZF":
                    runnable = AppCommands.getInstance().extractZipFile(this, host, webView, callback);
                    break;
                case "extractZipFile":
                    runnable = AppCommands.getInstance().extractZipFileArchive(this, host, webView, callback);
                    break;
                case "sendFileToServer":
                    runnable = AppCommands.getInstance().sendFileToServer(this, host, webView, callback);
                    break;
                default:
                    // Unknown names throw here and become an ErrorReporter in the catch.
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable t) {
            runnable = new ErrorReporter(t, host, webView, callback);
        }
        final MainController _controller = (MainController) host;
        // runOnUi is outside the try, so a failing cast of host is not reported to the page.
        _controller.runOnUi(runnable);
    }
}
