/*
 * Turns one named bridge command, given by a long name or a short alias, into a Runnable and posts
 * it through the controller's UI-thread runner. run() switches on command: some cases delegate to
 * AppCommands factory methods, some build a task directly, and others reply at once through
 * buildRunnableWithSuffix with a fixed or looked-up value. Any Throwable raised while choosing,
 * including an unknown command or badly formed params, becomes an ErrorReporter, so a Runnable is
 * posted whether or not selection succeeded. bridge must be a MainController, because the result
 * is posted through that cast.
 */
package app.bridge.command;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.bridge.AppCommands;
import app.bridge.BlankPageTask;
import app.bridge.ClearMessageTask;
import app.bridge.MainController;
import app.bridge.OrientationTask;
import app.bridge.RestartApplicationTask;
import app.bridge.ReloadApplicationTask;
import app.bridge.ShareTextTask;
import app.bridge.ViewState;
import app.host.AppConfig;
import app.host.AppHost;
import app.host.ErrorReporter;

import java.util.Map;

/**
 * The constructor sets all four inputs once as final fields, and run() only reads them.
 */
public class CommandTask implements Runnable {
	public final String command;
	public final JsBridgeScript request;
	public final AppHost bridge;
	public final WebView webView;

	public CommandTask(AppHost bridge, WebView webview, String command, JsBridgeScript request) {
		this.bridge = bridge;
		this.webView = webview;
		this.command = command;
		this.request = request;

	}

	@Override
	public void run() {

		// Every case either assigns this or throws, so by the time it is posted it holds either
		// the chosen task or the error reporter.
		Runnable taskRunner = null;

		try {
			// A null command makes the String switch throw NullPointerException, which the catch
			// below also turns into an error report.
			switch (command) {
				case "swapToNativeView":
					taskRunner = AppCommands.getInstance().swapToNativeView(bridge, webView, request);
				break;
				case "setYPDimension":
				case "SYPD": {
					AppCommands commands = AppCommands.getInstance();
					// Gson parses params as JSON into a Map of the type held by dimensionType, and
					// malformed JSON throws into the catch.
					Map dimension = new Gson().fromJson(request.params, commands.dimensionType);
					MainController controller = (MainController) bridge;
					controller.getYPWebView().setDimension(dimension);
					taskRunner = controller.buildRunnableWithSuffix(webView, request, "true", "");
				}
				break;
				case "getUserToken":
				case "GUT": {
					AppCommands.getInstance();
					String token = ((MainController) bridge).appConfig.getUserToken();
					taskRunner = ((MainController) bridge).buildRunnableWithSuffix(webView, request, token, "");
				}
				break;
				case "setUserToken":
				case "SUT": {
					AppCommands.getInstance();
					// Only the text before the first | is kept, trimmed, so params " abc |x" store
					// the token "abc".
					String token = request.params.split("\\|")[0].trim();
					((MainController) bridge).appConfig.setUserToken(token);
					MainController controller = (MainController) bridge;
					controller.onUserTokenChanged();
					taskRunner = controller.buildRunnableWithSuffix(webView, request, "true", "");
				}
				break;
				case "showYPView":
					taskRunner = AppCommands.getInstance().showYPView(bridge);
				break;
				case "updateModule":
					taskRunner = AppCommands.getInstance().updateModule(bridge, webView, request);
				break;
				case "setupYPViewSetting":
					taskRunner = AppCommands.getInstance().setupYPView(bridge, webView, request);
				break;
				case "setApplicationSettingForNativeView":
				case "SASFNV": {
					AppCommands commands = AppCommands.getInstance();
					// params: "<setting id>|<value>"
					String[] parts = request.params.split("\\|");
					// Params "3|dark" map setting 3 to "dark". A missing | throws
					// ArrayIndexOutOfBoundsException and a non-numeric id throws
					// NumberFormatException, and the catch reports both.
					commands.nativeViewSettings.put(Integer.valueOf(parts[0]), parts[1]);
					taskRunner = ((MainController) bridge).buildRunnableWithSuffix(webView, request, "success", "");
				}
				break;
				case "backToMainView":
				case "BTMV": {
					AppCommands commands = AppCommands.getInstance();
					ViewState.getInstance().setPendingReset(true);
					taskRunner = new BlankPageTask(commands, webView, bridge);
				}
				break;
				case "setupModuleViewSetting":
					taskRunner = AppCommands.getInstance().setupModuleView(bridge, webView, request);
				break;
				case "showModuleView":
					taskRunner = AppCommands.getInstance().showModuleView(bridge);
				break;
				case "RTA":
				case "restartApplication": {
					AppCommands commands = AppCommands.getInstance();
					taskRunner = new RestartApplicationTask(commands, bridge, webView, request);
				}
				break;
				case "STNV":
					taskRunner = AppCommands.getInstance().swapToNativeView(bridge, webView, request);
				break;
				case "SMVS":
					taskRunner = AppCommands.getInstance().setupModuleView(bridge, webView, request);
				break;
				case "SYPV":
					taskRunner = AppCommands.getInstance().showYPView(bridge);
				break;
				case "SMV":
					taskRunner = AppCommands.getInstance().showModuleView(bridge);
				break;
				case "SLK": {
					AppCommands.getInstance();
					// Both fields are required. "a|" splits to just ["a"] because split drops
					// trailing empty strings, so parts[1] throws and the error is reported.
					String[] parts = request.params.split("\\|");
					String first = parts[0];
					String second = parts[1];
					taskRunner = new ShareTextTask(bridge, first, second, request, webView);
				}
				break;
				case "SYPVS":
					taskRunner = AppCommands.getInstance().setupYPView(bridge, webView, request);
				break;
				case "UM":
					taskRunner = AppCommands.getInstance().updateModule(bridge, webView, request);
				break;
				case "updateNativeModule":
				case "UNM":
					AppCommands.getInstance();
					// This pair always fails, and the catch turns the exception into an
					// ErrorReporter reply for the caller.
					throw new RuntimeException("Action not supported at Android !");
				case "reloadApplication":
				case "RLA": {
					AppCommands commands = AppCommands.getInstance();
					taskRunner = new ReloadApplicationTask(commands, bridge, webView, request);
				}
				break;
				case "SDO": {
					AppCommands commands = AppCommands.getInstance();
					// Only the first |-separated field is read, so "1|x" gives orientation 1,
					// while a non-numeric value throws into the catch.
					int orientation = Integer.valueOf(request.params.split("\\|")[0]);
					taskRunner = new OrientationTask(commands, bridge, orientation, request, webView);
				}
				break;
				case "SNEH": {
					AppCommands.getInstance();
					((MainController) bridge).secondaryWebView = webView;
					taskRunner = ((MainController) bridge).buildRunnableWithSuffix(webView, request, "true", "");
				}
				break;
				case "SRVBK": {
					AppCommands.getInstance();
					taskRunner = ((MainController) bridge).buildRunnableWithSuffix(webView, request, "true", "");
				}
				break;
				case "GMDT": {
					AppCommands.getInstance();
					// The reply value is whatever ValueStore returns for the
					// AppConfig.pendingMessage key.
					String value = ValueStore.read(AppConfig.pendingMessage);
					taskRunner = ((MainController) bridge).buildRunnableWithSuffix(webView, request, value, "");
				}
				break;
				case "CM": {
					AppCommands.getInstance();
					String message = request.params.split("\\|")[0];
					taskRunner = new ClearMessageTask(message, bridge, request, webView);
				}
				break;
				default:

					// Unknown names end up here and are reported like any other failure.
					throw new Exception("No Suitable Commands is found !");
			}


		} catch (Throwable error) {
			// Catching Throwable means any failure in the switch, checked or not, replaces the
			// task with an error report tied to the same request and WebView.
			taskRunner = new ErrorReporter(error, bridge, webView, request);
		}

		((MainController) bridge).runOnUi(taskRunner);

	}
}
