/*
 * Dispatches one command string from the page's JavaScript to the matching method on the
 * NativeBridge singleton, keeps the Runnable that method returns, and passes it to the host's
 * runOnUi. Most commands have two spellings, a short code and a long name, and both reach the same
 * NativeBridge method. Any Throwable raised while choosing or building the task replaces the task
 * with an ErrorReporter. That includes the exception thrown for an unknown command. The host must
 * be a MainController, because run casts it after the try block, where a failure is no longer
 * caught.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.MainController;
import app.bridge.NativeBridge;
import app.host.AppHost;
import app.host.ErrorReporter;

/**
 * Runs one JavaScript bridge command and hands the resulting task to the host's UI thread.
 */
public class JsCommandRunner implements Runnable{
    /**
     * The command name as sent. It is matched exactly and case-sensitively against the switch
     * labels: "LHP" and "loadHtmlPane" both reach loadHtmlPane, while "loadhtmlpane" falls to the
     * default branch and ends as an ErrorReporter task.
     */
    public final String command;
    /**
     * Passed unchanged to most NativeBridge calls and always to ErrorReporter. showExerciseView
     * and showTextSearchViewV3 are called without it.
     */
    public final JsBridgeScript handler;
    /**
     * Passed to every NativeBridge call and to ErrorReporter. run later casts it to MainController
     * to reach runOnUi, and any other AppHost type makes that cast throw ClassCastException
     * outside the try.
     */
    public final AppHost host;
    /**
     * The WebView the command applies to. showExerciseView and showEBookSplitPaneDirectlyV3 are
     * called without it, but ErrorReporter still receives it on failure.
     */
    public final WebView webView;

    /**
     * Only stores the four references; the parameter order differs from the field order. No
     * validation happens here, so an unknown or null command is only detected when run executes.
     */
    public JsCommandRunner(AppHost host,WebView webView, String command, JsBridgeScript handler) {
        this.command = command;
        this.handler = handler;
        this.host = host;
        this.webView = webView;
    }
    /**
     * The NativeBridge lookups below run on whichever thread calls run; only the resulting task is
     * handed to runOnUi.
     */
    @Override
    public void run() {
        // Stays null for the recognised no-task commands and for both spellings of
        // setMobileMultipleTouchEnable, so runOnUi is then called with null.
        Runnable task=null;
        // Every dispatch step sits inside this try, so the catch below can turn any failure into a
        // task instead of letting it leave run.
        try {
            // A switch on a String compares with equals. A null command throws
            // NullPointerException at this line, and the catch converts it into an ErrorReporter
            // task just as it does for an unknown name.
            switch (this.command) {
                // Short codes come first. Each one except VDC has a long-name case after the
                // no-task group that calls the same NativeBridge method, so a change to one call
                // should be mirrored in its twin.
                case "LSPIH":
                    task = NativeBridge.getInstance().loadSpreadPage(host,webView,handler);
                    break;
                case "CRUBC":
                    task = NativeBridge.getInstance().checkRequireUpdateBookContent(host,webView,handler);
                    break;
                case "COPF":
                    task = NativeBridge.getInstance().copyOnPageFile(host,webView,handler);
                    break;
                case "CSPE":
                    task = NativeBridge.getInstance().checkSectionPathExists(host,webView,handler);
                    break;
                case "DSB":
                    task = NativeBridge.getInstance().deleteStudentBook(host,webView,handler);
                    break;
                case "GOBBU":
                    task = NativeBridge.getInstance().getOfflineBookByBookUID(host,webView,handler);
                    break;
                case "SNBV":
                    task = NativeBridge.getInstance().setNativeButtonsVisible(host,webView,handler);
                    break;
                case "LHP":
                    task = NativeBridge.getInstance().loadHtmlPane(host,webView,handler);
                    break;
                case "LTUI":
                    task = NativeBridge.getInstance().loadToolsUI(host,webView,handler);
                    break;
                case "SNTP":
                    task = NativeBridge.getInstance().setNativeToolsPosition(host,webView,handler);
                    break;
                case "SNTV":
                    task = NativeBridge.getInstance().setNativeToolsVisible(host,webView,handler);
                    break;
                case "NDEH":
                    task = NativeBridge.getInstance().noticeDataExchangeHandler(host,webView,handler);
                    break;
                case "LTL":
                    task = NativeBridge.getInstance().loadToolsLibrary(host,webView,handler);
                    break;
                case "BTC":
                    task = NativeBridge.getInstance().backToContent(host,webView,handler);
                    break;
                case "OEC":
                    task = NativeBridge.getInstance().openECube(host,webView,handler);
                    break;
                case "SEV":
                    // showExerciseView takes only the host, so neither the WebView nor the handler
                    // reaches it; the long name showExerciseView below does the same.
                    task = NativeBridge.getInstance().showExerciseView(host);
                    break;
                case "CBSS":
                    task = NativeBridge.getInstance().clearBookShelfSetting(host,webView,handler);
                    break;
                case "SD":
                    task = NativeBridge.getInstance().saveDrawing(host,webView,handler);
                    break;
                case "SLSP":
                    task = NativeBridge.getInstance().setupLocalStoragePath(host,webView,handler);
                    break;
                case "RLSP":
                    task = NativeBridge.getInstance().restoreLocalStoragePath(host,webView,handler);
                    break;
                case "SEPV3":
                    task = NativeBridge.getInstance().showEBookPage(host,webView,handler);
                    break;
                case "LSIHV3":
                    task = NativeBridge.getInstance().loadSectionIframeHTMLV3(host,webView,handler);
                    break;
                case "SESPDV3":
                    // Unlike SESPV3 just below, this call receives no WebView.
                    task = NativeBridge.getInstance().showEBookSplitPaneDirectlyV3(host,handler);
                    break;
                case "SESPV3":
                    task = NativeBridge.getInstance().showEBookSplitPaneV3(host,webView,handler);
                    break;
                case "VSPVV3":
                    task = NativeBridge.getInstance().validateSplitPaneViewV3(host,webView,handler);
                    break;
                case "ISPS":
                    task = NativeBridge.getInstance().isSplitPaneShown(host,webView,handler);
                    break;
                case "SSPR":
                    task = NativeBridge.getInstance().setSplitPaneRatio(host,webView,handler);
                    break;
                case "STSVV3":
                    // Receives the WebView but not the handler. this.webView is the same field the
                    // other cases read as webView.
                    task = NativeBridge.getInstance().showTextSearchViewV3(host,this.webView);
                    break;
                case "HTSVV3":
                    task = NativeBridge.getInstance().hideTextSearchViewV3(host,webView,handler);
                    break;
                case "STSSV3":
                    task = NativeBridge.getInstance().setupTextSearchSettingV3(host,webView,handler);
                    break;
                case "LNTUIV3":
                    task = NativeBridge.getInstance().loadNativeToolsUIV3(host,webView,handler);
                    break;
                case "SEVSV3":
                    task = NativeBridge.getInstance().setupExerciseViewSettingV3(host,webView,handler);
                    break;
                case "SSD":
                    task = NativeBridge.getInstance().setupStrokeData(host,webView,handler);
                    break;
                case "STD":
                    task = NativeBridge.getInstance().setToolbarDimension(host,webView,handler);
                    break;
                case "EBA":
                    task = NativeBridge.getInstance().executeButtonAction(host,webView,handler);
                    break;
                case "SAPM":
                    task = NativeBridge.getInstance().setActivePageMode(host,webView,handler);
                    break;
                case "CESPV3":
                    task = NativeBridge.getInstance().closeEBookSplitPaneV3(host,webView,handler);
                    break;
                case "VDC":
                    // VDC has no long-name case, so only this exact code reaches handleVdcCommand.
                    task = NativeBridge.getInstance().handleVdcCommand(host,webView,handler);
                    break;
                // If this call throws, the catch below still replaces the null task with an
                // ErrorReporter.
                case "SMMTE":
                    // the result is not used; no task is queued for this command
                    NativeBridge.getInstance().setMobileMultipleTouchEnable(host,webView,handler);
                    break;
                case "SDPV3":
                    task = NativeBridge.getInstance().showDynamicPage(host,webView,handler);
                    break;

                // recognised commands that produce no task
                case "SEVV":
                case "NEVDE":
                case "SPVE":
                case "SB":
                case "IBR":
                case "EBR":
                case "ISR":
                case "ESR":
                case "IOPR":
                case "IAR":
                case "ISS":
                case "SNPM":
                case "setPageViewEditable":
                case "setupNativePageMode":
                case "saveBook":
                case "importBookResources":
                case "exportBookResources":
                case "importSectionResources":
                case "exportSectionResources":
                case "importOnPageResources":
                case "importActivityResources":
                case "importSingleStep":
                case "setEditorViewVisible":
                case "noticeEditorVIewDataExchangeHandler":
                    // Breaking without assigning keeps task null. Listing these names keeps them
                    // out of the default branch, so they do not raise the exception or produce an
                    // ErrorReporter.
                    break;

                // Long names start here and mirror the short codes above. For example,
                // "loadSpreadPageIFrameHTML" pairs with "LSPIH", and both call loadSpreadPage.
                case "loadSpreadPageIFrameHTML":
                    task = NativeBridge.getInstance().loadSpreadPage(host,webView,handler);
                    break;
                case "checkRequireUpdateBookContent":
                    task = NativeBridge.getInstance().checkRequireUpdateBookContent(host,webView,handler);
                    break;
                case "copyOnPageFile":
                    task = NativeBridge.getInstance().copyOnPageFile(host,webView,handler);
                    break;
                case "checkSectionPathExists":
                    task = NativeBridge.getInstance().checkSectionPathExists(host,webView,handler);
                    break;
                case "deleteStudentBook":
                    task = NativeBridge.getInstance().deleteStudentBook(host,webView,handler);
                    break;
                case "getOfflineBookByBookUID":
                    task = NativeBridge.getInstance().getOfflineBookByBookUID(host,webView,handler);
                    break;
                case "setNativeButtonsVisible":
                    task = NativeBridge.getInstance().setNativeButtonsVisible(host,webView,handler);
                    break;
                case "loadHtmlPane":
                    task = NativeBridge.getInstance().loadHtmlPane(host,webView,handler);
                    break;
                case "loadToolsUI":
                    task = NativeBridge.getInstance().loadToolsUI(host,webView,handler);
                    break;
                case "setNativeToolsPosition":
                    task = NativeBridge.getInstance().setNativeToolsPosition(host,webView,handler);
                    break;
                case "setNativeToolsVisible":
                    task = NativeBridge.getInstance().setNativeToolsVisible(host,webView,handler);
                    break;
                case "noticeDataExchangeHandler":
                    task = NativeBridge.getInstance().noticeDataExchangeHandler(host,webView,handler);
                    break;
                case "loadToolsLibrary":
                    task = NativeBridge.getInstance().loadToolsLibrary(host,webView,handler);
                    break;
                case "backToContent":
                    task = NativeBridge.getInstance().backToContent(host,webView,handler);
                    break;
                case "openECube":
                    task = NativeBridge.getInstance().openECube(host,webView,handler);
                    break;
                case "showExerciseView":
                    // Same reduced call as SEV: only the host is passed.
                    task = NativeBridge.getInstance().showExerciseView(host);
                    break;
                case "clearBookShelfSetting":
                    task = NativeBridge.getInstance().clearBookShelfSetting(host,webView,handler);
                    break;
                case "saveDrawing":
                    task = NativeBridge.getInstance().saveDrawing(host,webView,handler);
                    break;
                case "setupLocalStoragePath":
                    task = NativeBridge.getInstance().setupLocalStoragePath(host,webView,handler);
                    break;
                case "restoreLocalStoragePath":
                    task = NativeBridge.getInstance().restoreLocalStoragePath(host,webView,handler);
                    break;
                // The label ends in V3 but the method is showEBookPage, the same one SEPV3 calls.
                case "showEBookPageV3":
                    task = NativeBridge.getInstance().showEBookPage(host,webView,handler);
                    break;
                // The label spells IFrame with a capital F while the method is
                // loadSectionIframeHTMLV3. Because matching uses the label, sending the method's
                // own spelling reaches the default branch.
                case "loadSectionIFrameHTMLV3":
                    task = NativeBridge.getInstance().loadSectionIframeHTMLV3(host,webView,handler);
                    break;
                case "showEBookSplitPaneDirectlyV3":
                    // Like SESPDV3, this passes only the host and the handler.
                    task = NativeBridge.getInstance().showEBookSplitPaneDirectlyV3(host,handler);
                    break;
                case "showEBookSplitPaneV3":
                    task = NativeBridge.getInstance().showEBookSplitPaneV3(host,webView,handler);
                    break;
                case "validateSplitPaneViewV3":
                    task = NativeBridge.getInstance().validateSplitPaneViewV3(host,webView,handler);
                    break;
                case "isSplitPaneShown":
                    task = NativeBridge.getInstance().isSplitPaneShown(host,webView,handler);
                    break;
                case "setSplitPaneRatio":
                    task = NativeBridge.getInstance().setSplitPaneRatio(host,webView,handler);
                    break;
                case "showTextSearchViewV3":
                    // Like STSVV3, this passes the WebView without the handler.
                    task = NativeBridge.getInstance().showTextSearchViewV3(host,this.webView);
                    break;
                case "hideTextSearchViewV3":
                    task = NativeBridge.getInstance().hideTextSearchViewV3(host,webView,handler);
                    break;
                case "setupTextSearchSettingV3":
                    task = NativeBridge.getInstance().setupTextSearchSettingV3(host,webView,handler);
                    break;
                case "loadNativeToolsUIV3":
                    task = NativeBridge.getInstance().loadNativeToolsUIV3(host,webView,handler);
                    break;
                case "setupExerciseViewSettingV3":
                    task = NativeBridge.getInstance().setupExerciseViewSettingV3(host,webView,handler);
                    break;
                case "setupStrokeData":
                    task = NativeBridge.getInstance().setupStrokeData(host,webView,handler);
                    break;
                case "setToolbarDimension":
                    task = NativeBridge.getInstance().setToolbarDimension(host,webView,handler);
                    break;
                case "executeButtonAction":
                    task = NativeBridge.getInstance().executeButtonAction(host,webView,handler);
                    break;
                case "setActivePageMode":
                    task = NativeBridge.getInstance().setActivePageMode(host,webView,handler);
                    break;
                case "closeEBookSplitPaneV3":
                    task = NativeBridge.getInstance().closeEBookSplitPaneV3(host,webView,handler);
                    break;
                // The long spelling of SMMTE; both leave task null.
                case "setMobileMultipleTouchEnable":
                    // the result is not used; no task is queued for this command
                    NativeBridge.getInstance().setMobileMultipleTouchEnable(host,webView,handler);
                    break;
                // Both showDynamicPageV3 and SDPV3 call showDynamicPage; the method name carries
                // no V3 suffix.
                case "showDynamicPageV3":
                    task = NativeBridge.getInstance().showDynamicPage(host,webView,handler);
                    break;

                default:
                    // Any string not matched above throws here. The catch just below handles it at
                    // once, so an unknown command never leaves run as an exception and is sent to
                    // runOnUi as an ErrorReporter task.
                    throw new Exception("No Suitable Commands is found !");

            }
        } catch (Throwable th) {
            // Catching Throwable rather than Exception also covers Errors such as
            // NullPointerException subclasses' siblings like StackOverflowError raised inside the
            // NativeBridge calls. The ErrorReporter receives the same host, WebView and handler
            // the command used, and it replaces any task already assigned.
            task = new ErrorReporter(th,host,webView,handler);
        }
        ((MainController)this.host).runOnUi(task);
    }
}
