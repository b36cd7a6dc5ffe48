/*
 * Runs one general app command from the bridge. The command name, as a short code or a full name,
 * selects an AppCommands or AudioBridge handler. That handler is called on the thread running this
 * task with the dispatcher, web view and callback, and returns a Runnable. That Runnable, or an
 * ErrorReporter if the name lookup or the handler threw, is passed to the controller's runOnUi.
 * Several names are accepted but do nothing and leave the Runnable null. Short codes are only
 * unique within this task: "SP" here means showPrompt, while ManagerCommandTask reads it as
 * setPeriodic.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.AppCommands;
import app.bridge.AudioBridge;
import app.bridge.MainController;
import app.host.AppHost;
import app.host.ErrorReporter;

public class ModuleCommandTask implements Runnable {

    /**
     * Either a short code such as "WF" or a full name such as "writeFile", matched
     * case-sensitively by the switch.
     */
    public final String commandName;
    /**
     * Passed to each handler except exitApp and updateApplication, and to the ErrorReporter on
     * failure.
     */
    public final JsBridgeScript callback;
    /**
     * Shared with every handler and the error reporter; this task never reads it itself.
     */
    public final WebView webView;
    /**
     * Cast to MainController after the switch, so only MainController instances can be used here
     * without a ClassCastException.
     */
    public final AppHost dispatcher;

    /**
     * Only stores the arguments; nothing is looked up or validated until run.
     */
    public ModuleCommandTask(AppHost dispatcher, WebView webView, String commandName, JsBridgeScript callback) {
        this.commandName = commandName;
        this.callback = callback;
        this.dispatcher = dispatcher;
        this.webView = webView;
    }

    /**
     * Builds the UI action on the calling thread and never runs it itself; runOnUi does that.
     */
    @Override
    public void run() {
        // Null is the result for every no-op name, and runOnUi then receives null.
        Runnable action = null;
        // Only exceptions thrown while choosing and calling the handler are caught. An exception
        // raised later inside the returned Runnable is outside this try.
        try {
            // A switch on a null commandName throws NullPointerException, which the catch below
            // turns into an ErrorReporter like an unknown name.
            switch (commandName) {
                case "LAS":
                case "loadApplicationSetting": {
                    action = AppCommands.getInstance().loadApplicationSetting(dispatcher, webView, callback);
                    break;
                }
                case "EA":
                case "exitApp": {
                    // The only handler called with no arguments, so it gets no view or callback to
                    // answer through.
                    action = AppCommands.getInstance().exitApp();
                    break;
                }
                // The short code and the full name are not aliases here: "RS" calls
                // requestServerRaw and only "requestServer" calls requestServer.
                case "RS": {
                    action = AppCommands.getInstance().requestServerRaw(dispatcher, webView, callback);
                    break;
                }
                case "requestServer": {
                    action = AppCommands.getInstance().requestServer(dispatcher, webView, callback);
                    break;
                }
                case "SC":
                case "showConfirm": {
                    action = AppCommands.getInstance().showConfirm(dispatcher, webView, callback);
                    break;
                }
                // Unlike in ManagerCommandTask, "SP" here opens a prompt.
                case "SP":
                case "showPrompt": {
                    action = AppCommands.getInstance().showPrompt(dispatcher, webView, callback);
                    break;
                }
                case "SAWC":
                case "showAlertWithCallBack": {
                    action = AppCommands.getInstance().showAlertWithCallback(dispatcher, webView, callback);
                    break;
                }
                // "SL" calls showSlider, while only the full name "showLoading" reaches
                // showLoading; the two names share no handler.
                case "SL":
                    action = AppCommands.getInstance().showSlider(dispatcher, webView, callback);
                    break;
                case "showLoading": {
                    action = AppCommands.getInstance().showLoading(dispatcher, webView, callback);
                    break;
                }
                case "HL":
                case "hideLoading": {
                    action = AppCommands.getInstance().hideLoading(dispatcher, webView, callback);
                    break;
                }
                case "SOD":
                case "showOptionDialog": {
                    action = AppCommands.getInstance().showOptionDialog(dispatcher, webView, callback);
                    break;
                }
                // The QR scanner commands have short codes only; no full-name spelling reaches
                // them.
                case "SQREXSC":
                    action = AppCommands.getInstance().scanQrContinuously(dispatcher, webView, callback);
                    break;
                case "SQREXRM":
                    action = AppCommands.getInstance().releaseQrScanner(dispatcher, webView, callback);
                    break;
                case "SQREXIM":
                    action = AppCommands.getInstance().scanQrFromImage(dispatcher, webView, callback);
                    break;
                case "SQREXINIT":
                    action = AppCommands.getInstance().initQrScanner(dispatcher, webView, callback);
                    break;
                case "SQC":
                    action = AppCommands.getInstance().scanQrCode(dispatcher, webView, callback);
                    break;
                // Also accepted only as a short code.
                case "GSSID":
                    action = AppCommands.getInstance().getSsid(dispatcher, webView, callback);
                    break;
                case "WF":
                case "writeFile": {
                    action = AppCommands.getInstance().writeFile(dispatcher, webView, callback);
                    break;
                }
                case "RF":
                case "readFile": {
                    action = AppCommands.getInstance().readFile(dispatcher, webView, callback);
                    break;
                }
                case "DF":
                case "deleteFile": {
                    action = AppCommands.getInstance().deleteFile(dispatcher, webView, callback);
                    break;
                }
                case "GFCP":
                case "getFileCanonicalPath": {
                    action = AppCommands.getInstance().getFileCanonicalPath(dispatcher, webView, callback);
                    break;
                }
                case "GFS":
                case "getFileSize": {
                    action = AppCommands.getInstance().getFileSize(dispatcher, webView, callback);
                    break;
                }
                case "SFP":
                case "setFileProperties": {
                    action = AppCommands.getInstance().setFileProperties(dispatcher, webView, callback);
                    break;
                }
                case "OFC":
                case "openFileChooser": {
                    action = AppCommands.getInstance().openFileChooser(dispatcher, webView, callback);
                    break;
                }
                case "SDL":
                case "setDefaultLanguageUID": {
                    action = AppCommands.getInstance().setDefaultLanguageUID(dispatcher, webView, callback);
                    break;
                }
                case "SAS":
                case "setApplicationStorage":
                    action = AppCommands.getInstance().setApplicationStorage(dispatcher, webView, callback);
                    break;
                case "GAS":
                case "getApplicationStorage":
                    action = AppCommands.getInstance().getApplicationStorage(dispatcher, webView, callback);
                    break;
                case "GAAS":
                case "getAllApplicationStorage":
                    action = AppCommands.getInstance().getAllApplicationStorage(dispatcher, webView, callback);
                    break;
                case "CF":
                case "copyFile":
                    action = AppCommands.getInstance().copyFile(dispatcher, webView, callback);
                    break;
                case "EF":
                case "existFile": {
                    action = AppCommands.getInstance().existFile(dispatcher, webView, callback);
                    break;
                }
                case "SF":
                case "sameFile": {
                    action = AppCommands.getInstance().sameFile(dispatcher, webView, callback);
                    break;
                }
                case "REF":
                case "renameFile": {
                    action = AppCommands.getInstance().renameFile(dispatcher, webView, callback);
                    break;
                }
                case "CI":
                case "compressImage": {
                    action = AppCommands.getInstance().compressImage(dispatcher, webView, callback);
                    break;
                }
                case "RRF":
                case "readRawFile": {
                    action = AppCommands.getInstance().readRawFile(dispatcher, webView, callback);
                    break;
                }
                // updateApplication receives only the dispatcher and view; this call site gives it
                // no callback.
                case "UA":
                case "updateApplication": {
                    action = AppCommands.getInstance().updateApplication(dispatcher, webView);
                    break;
                }
                case "LLR":
                case "loadLocalResource": {
                    action = AppCommands.getInstance().loadLocalResource(dispatcher, webView, callback);
                    break;
                }
                case "CMV":
                case "closeMediaView":
                    action = AppCommands.getInstance().closeMediaView(dispatcher, webView, callback);
                    break;
                // Volume, gain and audio mode commands go to AudioBridge instead of AppCommands,
                // each again returning a Runnable for runOnUi.
                case "SPBR":
                    action = AudioBridge.getInstance().setVolume(dispatcher, webView, callback);
                    break;
                case "GPBR":
                    action = AudioBridge.getInstance().reportVolume(dispatcher, webView, callback);
                    break;
                case "SV":
                    action = AudioBridge.getInstance().setGain(dispatcher, webView, callback);
                    break;
                // Matching this name avoids the default error, yet no handler runs and action
                // stays null.
                case "SIDMWM":
                case "setIsDragMainWindowMove":
                    //do nothing
                    break;
                // "ODC" and "WFP" are no-ops as well: no handler is called and runOnUi receives
                // null.
                case "ODC":
                    //do nothing
                    break;
                // Reset and clear of pending downloads are separate handlers, both reachable only
                // by short code.
                case "RPD":
                    action = AppCommands.getInstance().resetPendingDownloads(dispatcher, webView, callback);
                    break;
                case "WFP":
                    //do nothing
                    break;
                case "CPD":
                    action = AppCommands.getInstance().clearPendingDownloads(dispatcher, webView, callback);
                    break;
                case "SIPM": // setIsPublicMachine
                case "setIsPublicMachine":
                    action = AppCommands.getInstance().setIsPublicMachine(dispatcher, webView, callback);
                    break;
                // ESM, DSM, CZF and SMP3M match only as short codes; the names in their trailing
                // comments are not cases of the switch.
                case "ESM": //enableMenu
                    action = AppCommands.getInstance().enableMenu(dispatcher, webView, callback);
                    break;
                case "DSM": //disableMenu
                    action = AppCommands.getInstance().disableMenu(dispatcher, webView, callback);
                    break;
                case "CZF": //closeZipFile
                    action = AppCommands.getInstance().closeZipFile(dispatcher, webView, callback);
                    break;
                // "CP" and "PH" likewise end with a null action and no handler call.
                case "CP":
                    break;
                case "PH":
                    break;
                case "OAR":
                    action = AppCommands.getInstance().openAssetRoute(dispatcher, webView, callback);
                    break;
                case "LF":
                case "listFiles":
                    action = AppCommands.getInstance().listFiles(dispatcher, webView, callback);
                    break;
                // CJPG calls compressJpeg, a different handler from the compressImage that CI
                // reaches.
                case "CJPG":
                    action = AppCommands.getInstance().compressJpeg(dispatcher, webView, callback);
                    break;
                case "OFWIA":
                case "openFileWithinApp":
                    action = AppCommands.getInstance().openFileWithinApp(dispatcher, webView, callback);
                    break;
                // OFWDA and OFFWDA both call openFileWithDefaultApplication with the same
                // arguments, so the forced variant behaves the same at this call site.
                case "OFWDA":
                case "openFileWithDefaultApplication": {
                    action = AppCommands.getInstance().openFileWithDefaultApplication(dispatcher, webView, callback);
                    break;
                }
                case "OFFWDA":
                case "openFileForceWithDefaultApplication": {
                    action = AppCommands.getInstance().openFileWithDefaultApplication(dispatcher, webView, callback);
                    break;
                }
                case "SMP3M": {//setMP3Mode
                    action = AudioBridge.getInstance().setAudioMode(dispatcher, webView, callback);
                    break;
                }
                // The resize commands, including the "RL" code, are accepted and ignored.
                case "RL":
                case "RA":
                case "resizeApp":
                    //do nothing
                    break;
                // Unknown names raise a plain Exception, so the catch reports them like any
                // handler failure.
                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable throwable) {
            // The reporter, built with the throwable and the callback, becomes the action passed
            // to runOnUi.
            action = new ErrorReporter(throwable, dispatcher, webView, callback);
        }
        ((MainController) dispatcher).runOnUi(action);
    }
}
