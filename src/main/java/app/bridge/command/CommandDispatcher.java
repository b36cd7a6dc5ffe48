/*
 * Maps a bridge command name to a Runnable built from the MdmManager singleton or the host
 * controller, then hands that Runnable to the host's UI thread through runOnUi. Each operation is
 * reachable under a short code and a long name whose branch bodies are the same. An exception
 * while building the Runnable, including an unknown command, is turned into an ErrorReporter,
 * which is then posted in its place. The host is cast to MainController both to build replies and
 * to post them.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.MainController;
import app.bridge.ForceStopMdmTask;
import app.bridge.MdmManager;
import app.host.AppHost;
import app.host.ErrorReporter;

public class CommandDispatcher implements Runnable {


    public final WebView webView;
    public final AppHost host;
    /**
     * Script helper passed to every result or error Runnable built for this command.
     */
    public final JsBridgeScript callback;
    public final String command;

    public CommandDispatcher(AppHost host, WebView webView, String command, JsBridgeScript callback) {
        this.command = command;
        this.callback = callback;
        this.host = host;
        this.webView = webView;
    }


    @Override
    public void run() {

        // Every case either assigns this or throws, so on failure the catch below replaces it.
        Runnable runnable = null;
        try {

            MdmManager mdmManager;
            // A String switch compares with equals, so names must match exactly; a null command
            // throws NullPointerException, which the catch turns into an error report.
            switch (command) {
                case "GMS":
                    mdmManager = MdmManager.getInstance();
                    // Replies with the current mdmStatus, encoded by TextCodec, without changing
                    // any manager state.
                    runnable = ((MainController) host).buildRunnableWithSuffix(webView, callback, TextCodec.encodeString(mdmManager.mdmStatus), "");
                    break;
                case "SMS":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.setMdmStatus(host, webView, callback);
                    break;
                case "SSS":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.setStudentSynchronized(host, webView, callback);
                    break;
                case "SMVV":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.setMdmViewVisible(host, webView, callback);
                    break;
                case "FSM":
                    mdmManager = MdmManager.getInstance();
                    // Stores the requesting view and callback on the manager before the task is
                    // built; a later force-stop request overwrites them.
                    mdmManager.pendingView = webView;
                    mdmManager.pendingRequest = callback;
                    // The force-stop task itself is what runs on the UI thread, not an immediate
                    // reply.
                    runnable = new ForceStopMdmTask(mdmManager, host, webView, callback);
                    break;
                case "FFSM":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.finishForceStopMdm(host);
                    break;
                case "SEDH":
                    mdmManager = MdmManager.getInstance();
                    // Adds this view to the manager's webViews collection and answers "true" at
                    // once.
                    mdmManager.webViews.add(webView);
                    runnable = ((MainController) host).buildRunnableWithSuffix(webView, callback, "true", "");
                    break;
                case "CEDH":
                    mdmManager = MdmManager.getInstance();
                    // The reply is "true" whatever remove returns, including when the view was
                    // never added.
                    mdmManager.webViews.remove(webView);
                    runnable = ((MainController) host).buildRunnableWithSuffix(webView, callback, "true", "");
                    break;
                case "NEDH":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.noticeExchangeDataHandler(host, webView, callback);
                    break;
                case "getMDMStatus":
                    mdmManager = MdmManager.getInstance();
                    runnable = ((MainController) host).buildRunnableWithSuffix(webView, callback, TextCodec.encodeString(mdmManager.mdmStatus), "");
                    break;
                case "setMDMStatus":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.setMdmStatus(host, webView, callback);
                    break;
                case "setStudentSynchronized":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.setStudentSynchronized(host, webView, callback);
                    break;
                case "setExchangeDataHandler":
                    mdmManager = MdmManager.getInstance();
                    mdmManager.webViews.add(webView);
                    runnable = ((MainController) host).buildRunnableWithSuffix(webView, callback, "true", "");
                    break;
                case "clearExchangeDataHandler":
                    mdmManager = MdmManager.getInstance();
                    mdmManager.webViews.remove(webView);
                    runnable = ((MainController) host).buildRunnableWithSuffix(webView, callback, "true", "");
                    break;
                case "noticeExchangeDataHandler":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.noticeExchangeDataHandler(host, webView, callback);
                    break;
                case "forceStopMDM":
                    mdmManager = MdmManager.getInstance();
                    mdmManager.pendingView = webView;
                    mdmManager.pendingRequest = callback;
                    runnable = new ForceStopMdmTask(mdmManager, host, webView, callback);
                    break;
                case "finishForceStopMDM":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.finishForceStopMdm(host);
                    break;
                case "setMDMViewVisible":
                    mdmManager = MdmManager.getInstance();
                    runnable = mdmManager.setMdmViewVisible(host, webView, callback);
                    break;
                default:
                    // Unknown names reach the catch below and are reported to the page as an
                    // error.
                    throw new Exception("No Suitable Commands is found !");
            }

        } catch (Exception e) {
            // Only Exception is caught, so an Error thrown while building the Runnable leaves run
            // without a report.
            runnable = new ErrorReporter(e, host, webView, callback);
        }
        final MainController _controller = (MainController) host;
        // Posting is outside the try, so a failure in the cast or in runOnUi is not sent through
        // ErrorReporter.
        _controller.runOnUi(runnable);
    }
}
