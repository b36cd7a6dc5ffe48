/*
 * Runs one chat command named by a bridge call, mapping either a short code or its full name to a
 * ChatManager operation. Operations that return a Runnable have it stored and then handed to the
 * controller's runOnUi. The connect, setPeriodic and readHistory cases instead start work, the
 * latter two on the manager's executor, and leave the Runnable null. Any Throwable from the
 * switch, including the one raised for an unknown name, becomes an ErrorReporter, so the failure
 * still goes through runOnUi.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.ChatConnectJob;
import app.bridge.ChatManager;
import app.bridge.LoadHistoryJob;
import app.bridge.MainController;
import app.host.AppHost;
import app.host.ErrorReporter;

public class ManagerCommandTask implements Runnable {

    public final String commandName;
    public final JsBridgeScript callback;
    public final WebView webView;
    public final AppHost dispatcher;

    public ManagerCommandTask(AppHost dispatcher, WebView webView, String commandName, JsBridgeScript callback) {
        this.commandName = commandName;
        this.callback = callback;
        this.dispatcher = dispatcher;
        this.webView = webView;
    }

    @Override
    public void run() {
        // Stays null for the asynchronous cases, so runOnUi receives null for them.
        Runnable action = null;
        try {
            switch (commandName) {
                case "IC":
                case "initializeChatroom": {
                    ChatManager.getInstance().connectAsync(dispatcher, webView, callback);
                    break;
                }
                case "SM":
                case "sendMessage": {
                    action = ChatManager.getInstance().sendMessage(dispatcher, webView, callback);
                    break;
                }
                case "AL":
                case "attachListener": {
                    action = ChatManager.getInstance().bindView(dispatcher, webView, callback);
                    break;
                }
                case "UL":
                case "unattachListener": {
                    action = ChatManager.getInstance().unbindView(dispatcher, webView, callback);
                    break;
                }
                case "ASL":
                case "attachStatusListener": {
                    action = ChatManager.getInstance().addViewer(dispatcher, webView, callback);
                    break;
                }
                case "USL":
                case "unattachStatusListener": {
                    action = ChatManager.getInstance().removeViewer(dispatcher, webView, callback);
                    break;
                }
                case "SP":
                case "setPeriodic": {
                    ChatManager manager = ChatManager.getInstance();
                    // The dispatcher is stored on the shared singleton before submission, so it is
                    // visible to the job once the executor runs it.
                    manager.resultSink = dispatcher;
                    manager.executor.submit(new ChatConnectJob(manager, dispatcher, webView, callback));
                    break;
                }
                case "RH":
                case "readHistory": {
                    ChatManager manager = ChatManager.getInstance();
                    manager.executor.submit(new LoadHistoryJob(manager, callback, dispatcher, webView));
                    break;
                }
                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable throwable) {
            // Failures are reported through the same callback. The cast below is outside this try,
            // so dispatcher must be a MainController or run throws ClassCastException.
            action = new ErrorReporter(throwable, dispatcher, webView, callback);
        }
        ((MainController) dispatcher).runOnUi(action);
    }

}
