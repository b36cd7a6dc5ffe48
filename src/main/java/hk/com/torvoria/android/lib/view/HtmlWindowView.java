/*
 * Shows alert, confirm and option-list dialogs inside an HTML window. Each show method first
 * stores its callback. It then posts a script to the host handler that passes "|"-joined encoded
 * fields to the page and calls the page's dialog controller. The page answers through
 * JsBridge.execute with a JSON command. The third ":"-separated part of that command selects which
 * stored callback receives the result. For ABC, CBC, OBC and PBC the callback is posted to the
 * host handler, and then all dialogs are hidden and the HTML window closed. IND, PCBC and unknown
 * codes return without closing the window.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.util.JsScriptBuilder;

import com.google.gson.Gson;

import app.host.FileUtils;
import app.host.ViewHost;
import app.bridge.MainController;
import app.bridge.StateHolder;
import app.host.callback.BoolCallback;
import app.host.callback.OptionListCallback;
import app.host.callback.PromptCallback;
import app.host.callback.HtmlShowOptionTask;
import app.host.callback.ProgressCancelCallback;
import app.host.callback.VoidCallback;
import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;

import java.util.HashMap;
import java.util.List;

/**
 * A view for showing some dialogs provided in HTML Window (ABACom Alert).
 *
 */

public class HtmlWindowView extends RelativeLayout {

    // ===========================================================
    // Fields
    // ===========================================================
    public StateHolder startupState = null;
    /**
     * One callback is kept per dialog kind. A new show call overwrites the stored one, so only the
     * latest dialog of each kind receives a result. Callbacks are not cleared after they run.
     */
    public VoidCallback alertCallback = null;
    /**
     * Used only for PCBC, where it is called directly on the bridge thread instead of being
     * posted.
     */
    public ProgressCancelCallback dialogCallback = null;
    public BoolCallback confirmCallback = null;
    /**
     * Receives PBC results as a confirmed flag plus the decoded text.
     */
    public PromptCallback promptCallback = null;
    public OptionListCallback listCallback = null;
    /**
     * Cast to MainController at every use, for its handler and for its HTML window methods.
     */
    public ViewHost host = null;
    public WebView webView = null;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

    public WebView getWebView() {
        return webView;
    }

    //===========================================================
    // Constructors
    //===========================================================
	public HtmlWindowView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

    //===========================================================
    // Methods & Inner classes
    //===========================================================
    public void hideAllDialogs() {
        ((MainController)host).handler.post(new Runnable() {
            @Override
            public void run() {
                // Hides every dialog in the page at once, not just the one that answered.
                webView.evaluateJavascript("AbacusWindowDialogController.hideAll();", null);
            }
        });
    }

    /**
     * Show HTML alert dialog.
     *
     * @param msg The message.
     * @param msgType The message type.
     * @param cb Callback after dismissing alert.
     */
    public void showAlert(String msg, int msgType, VoidCallback cb, String ok) {
        alertCallback = cb;
        // A null or empty label is replaced by FileUtils.getOkMessage(msgType).
        if (null == ok || ok.equals("")) {
            ok = FileUtils.getOkMessage(msgType);
        }

        // The encoded fields are joined with "|", message first.
        final String parameter = TextCodec.encodeString(msg) + "|" + TextCodec.encodeString(ok);
        ((MainController)host).handler.post(new Runnable() {
            @Override
            public void run() {
                // The response script carrying the parameter is placed ahead of the showAlert call
                // in the same script.
                String js = JsScriptBuilder.concat(
                    JsBridgeScript.buildRespondScript(parameter),
                    "AbacusWindowDialogController.showAlert();"
                );
                webView.evaluateJavascript(js, null);
                ((MainController)host).showHtmlWindow();
            }
        });
    }

    /**
     * Shows HTML confirm dialog
     *
     * @param msg The message.
     * @param cb Callback for handling Yes or No.
     * @param type 1 - English labels, other values - Chinese labels (used when no labels are given).
     * @param yes The confirm message for yes.
     * @param no The confirm message for no.
     */
    public void showConfirm(String msg, BoolCallback cb, int type, String yes, String no) {
        confirmCallback = cb;

        String yi;
        String ni;
        // When yes is null or empty, both labels come from type and no is ignored. When yes is
        // given, no is used as it stands, even if it is empty.
        if (null == yes || yes.equals("")) {
            if (type == 1) {
                yi = "Yes";
                ni = "No";
            } else {
                yi = "\u662f";
                ni = "\u5426";
            }
        } else {
            yi = yes;
            ni = no;
        }

        // Three fields are joined as message|yes-label|no-label.
        final String parameter = TextCodec.encodeString(msg) + "|" + TextCodec.encodeString(yi) + "|" + TextCodec.encodeString(ni);
        ((MainController) host).handler.post(new Runnable() {
            @Override
            public void run() {
                String js = JsScriptBuilder.concat(
                    JsBridgeScript.buildRespondScript(parameter),
                    "AbacusWindowDialogController.showConfirm();"
                );
                webView.evaluateJavascript(js, null);
                ((MainController)host).showHtmlWindow();
            }
        });
    }

    /**
     * Show a simple list of options
     *
     * @param title The titile of the dialog.
     * @param options The options for selection.
     * @param cb Callback for handling the result of this method.
     */
    public void showList(String title, List options, OptionListCallback cb) {
        listCallback = cb;

        // Options are joined with "|": ["A", "B"] becomes "A|B", and the whole list is then
        // encoded as one field. Any element that is not a String throws ClassCastException, and an
        // empty list gives "".
        String list = "";
        for (int i = 0; i < options.size(); i++) {
            if (!list.equals("")) {
                list = JsScriptBuilder.concat(list, "|");
            }
            list = JsScriptBuilder.toBuilder(list).append((String) options.get(i)).toString();
        }

        // The title and the joined list form two "|"-separated fields, and HtmlShowOptionTask does
        // the showing on the host handler.
        final String parameter = TextCodec.encodeString(title) + "|" + TextCodec.encodeString(list);
        ((MainController)host).handler.post(new HtmlShowOptionTask(HtmlWindowView.this, parameter));
    }

    public class JsBridge {

        /**
         * The web view argument is not stored.
         */
        public JsBridge(WebView webView) {
        }

        /**
         * Parses the JS dispatcher to dispatch the event from JS to corresponding callback.
         *
         * @param json The JS command string in JSON format,
         */
        @JavascriptInterface
        public void execute(final String json) {
            // JavascriptInterface methods run on the web view's bridge thread, which is why most
            // callbacks below are posted to the host handler.
            Gson g = new Gson();
            HashMap<String, String> paraMap = g.fromJson(json, JsBridgeScript.TYPE_HASH_MAP);

            // A JSON object without "command" throws NullPointerException. The code is read from
            // the third ":" part, so an ABACOM command with fewer than three parts throws
            // ArrayIndexOutOfBoundsException.
            String[] commandArray = paraMap.get("command").split(":");
            String callerID = "";
            if (paraMap.containsKey("callerID")) {
                callerID = paraMap.get("callerID");
            }
            String nativeRequest = "";
            if (paraMap.containsKey("nativeRequest")) {
                nativeRequest = paraMap.get("nativeRequest");
            }

            // Commands whose first part does not start with "ABACOM" are ignored entirely.
            if (commandArray[0].startsWith("ABACOM")) {
                switch (commandArray[2]) {
                    case "ABC":
                        if (null != alertCallback) {
                            ((MainController)host).handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    alertCallback.call();
                                }
                            });
                        }
                        break;
                    case "CBC":
                        // "0" means confirmed: "0" gives true and "1" gives false. Non-numeric
                        // text throws NumberFormatException before the callback check.
                        final boolean confirmed = Integer.parseInt(nativeRequest) == 0;
                        if (null != confirmCallback) {
                            ((MainController)host).handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    confirmCallback.onResult(confirmed);
                                }
                            });
                        }
                        break;
                    case "IND":
                        // Starts the browser with the stored startup callback and returns without
                        // hiding dialogs or closing the window.
                        if (null != startupState) {
                            ((MainController)host).handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startupState.owner.startupBrowser(startupState.startupCallback);
                                }
                            });
                        }
                        return;
                    case "OBC":
                        // The parsed number is passed on unchanged, so "2" gives 2. Non-numeric
                        // text throws NumberFormatException.
                        final int value = Integer.valueOf(nativeRequest);
                        if (null != listCallback) {
                            ((MainController)host).handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listCallback.onResult(value);
                                }
                            });
                        }
                        break;
                    case "PBC":
                        // Expects "text|flag": "X|0" gives the decoded text and true. Without a
                        // "|", fields[1] throws ArrayIndexOutOfBoundsException.
                        String[] fields = nativeRequest.split("\\|");
                        final String text = TextCodec.decodeString(fields[0].trim());
                        final boolean promptConfirmed = Integer.parseInt(fields[1]) == 0;
                        if (null != promptCallback) {
                            ((MainController)host).handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    promptCallback.onResult(promptConfirmed, text);
                                }
                            });
                        }
                        break;
                    case "PCBC":
                        if (null != dialogCallback) {
                            // Runs directly on the bridge thread, and the window stays open.
                            dialogCallback.cancelLoading();
                        }
                        return;
                    default:
                        // Unknown codes do nothing and leave the window open.
                        return;
                }
                // Reached only after ABC, CBC, OBC or PBC. Callbacks were posted before
                // hideAllDialogs posts its own task, so on the same handler each callback runs
                // before the dialogs are hidden. closeHtmlWindow is called directly on the bridge
                // thread.
                hideAllDialogs();
                ((MainController)host).closeHtmlWindow();
            }
        }
    }
}
