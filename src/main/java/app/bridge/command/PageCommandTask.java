/*
 * Uses the same dispatch pattern for page commands. showPage and SP build a page, setupStoragePath
 * and SSP bind the page directory, and clearPage and CP build a ClearBlankPageTask. Any Throwable
 * becomes an ErrorReporter, and the result is posted through MainController.runOnUi.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.ClearBlankPageTask;
import app.bridge.MainController;
import app.bridge.ViewState;
import app.bridge.YpPageLoader;
import app.host.AppHost;
import app.host.ErrorReporter;

public class PageCommandTask implements Runnable {
	public final String command;
	public final JsBridgeScript request;
	public final AppHost bridge;
	public final WebView webView;

	public PageCommandTask(AppHost bridge, WebView webView, String command, JsBridgeScript request) {
		this.command = command;
		this.request = request;
		this.bridge = bridge;
		this.webView = webView;
	}


	@Override
	public void run() {


		Runnable taskRunner = null;

		try {
			// A null command throws NullPointerException from the switch, and the catch reports
			// it.
			switch (command) {
				case "showPage":
					taskRunner = YpPageLoader.getInstance().buildPage(bridge, webView, request);
					break;
				case "SSP":
					taskRunner = YpPageLoader.getInstance().bindPageDir(bridge, webView, request);
					break;
				case "SP":
					taskRunner = YpPageLoader.getInstance().buildPage(bridge, webView, request);
					break;
				case "CP": {
					YpPageLoader loader = YpPageLoader.getInstance();
					// Both clear aliases set the ViewState pending-reset flag before building the
					// task, so CP and clearPage behave identically.
					ViewState.getInstance().setPendingReset(true);
					taskRunner = new ClearBlankPageTask(loader, bridge, request, webView);
					break;
				}
				case "setupStoragePath":
					taskRunner = YpPageLoader.getInstance().bindPageDir(bridge, webView, request);
					break;
				case "clearPage": {
					YpPageLoader loader = YpPageLoader.getInstance();
					ViewState.getInstance().setPendingReset(true);
					taskRunner = new ClearBlankPageTask(loader, bridge, request, webView);
					break;
				}
				default:
					// An unrecognised name is reported through the catch rather than ignored.
					throw new Exception("No Suitable Commands is found !");
			}

		} catch (Throwable error) {
			// The error reporter keeps the same request and WebView, so the failure goes back to
			// the script that sent the command.
			taskRunner = new ErrorReporter(error, bridge, webView, request);
		}

		((MainController) bridge).runOnUi(taskRunner);
	}

}
