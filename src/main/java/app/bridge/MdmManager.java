/*
 * Holds MDM state in one lazily created shared instance and turns page requests into Runnables
 * that update that state and reply to the asking page. Each setter reads the first "|"-separated
 * field of the request's params, stores it at once, and returns the reply that
 * MainController.buildRunnable makes with "true". setMdmViewVisible and noticeExchangeDataHandler
 * wrap that reply so their view work runs before it. finishForceStopMdm uses the pending view and
 * request pair and clears it.
 */
package app.bridge;

import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.bridge.command.TextCodec;
import app.host.AppHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Process-wide MDM state: the status pages set and read, the pages that take exchange data, the
 * requester of a pending force stop, and whether the MDM view locks the app.
 */
public class MdmManager {
    public String mdmStatus = "";
    /**
     * A HashSet, so a page added twice is held once; noticeExchangeDataHandler reads it under
     * synchronized(webViews).
     */
    public final HashSet<WebView> webViews = new HashSet<>();
    /**
     * These two are set as a pair and cleared together by finishForceStopMdm.
     */
    public WebView pendingView = null;
    public JsBridgeScript pendingRequest = null;
    public boolean mdmViewVisible = false;
    public boolean enabled = false;
    public boolean studentSynchronized = false;
    public String stateJson = "{}";
    public final Map<String, String> items = new HashMap<>();
    public static MdmManager instance;

    /**
     * Creates the instance on first call without locking; every caller then gets the same object
     * from the public static field.
     */
    public static MdmManager getInstance() {
        if (instance == null) {
            instance = new MdmManager();
        }
        return instance;
    }

    public Runnable setMdmStatus(AppHost host, WebView webView, JsBridgeScript request) {
        // Only the text before the first "|" is kept: params "on|x" store "on", and params without
        // "|" are stored whole.
        mdmStatus = request.params.split("\\|")[0];
        return ((MainController) host).buildRunnable(webView, request, "true");
    }

    public Runnable setStudentSynchronized(AppHost host, WebView webView, JsBridgeScript request) {
        // parseBoolean ignores case and gives false for anything but "true", so "TRUE|1" stores
        // true and "yes" stores false.
        studentSynchronized = Boolean.parseBoolean(request.params.split("\\|")[0]);
        return ((MainController) host).buildRunnable(webView, request, "true");
    }

    public Runnable setMdmViewVisible(final AppHost host, WebView webView, JsBridgeScript request) {
        // The flag is stored now, but coreView changes only when the returned Runnable runs.
        final boolean visible = Boolean.parseBoolean(request.params.split("\\|")[0]);
        mdmViewVisible = visible;
        final Runnable reply = ((MainController) host).buildRunnable(webView, request, "true");
        return new Runnable() {
            @Override
            public void run() {
                ((MainController) host).coreView.setMDMViewVisible(visible);
                reply.run();
            }
        };
    }

    /** Every registered page gets the request's data (encoded) and its onexchangedata hook. */
    public Runnable noticeExchangeDataHandler(AppHost host, WebView webView, JsBridgeScript request) {
        final String script = JsBridgeScript.buildRespondScript(TextCodec.encodeString(request.params))
                + "if (window.onexchangedata) { window.onexchangedata(); }";
        final List<WebView> targets;
        synchronized (webViews) {
            // The copy is taken when the Runnable is built, so pages added or removed afterwards
            // do not change who gets this message.
            targets = new ArrayList<>(webViews);
        }
        final Runnable reply = ((MainController) host).buildRunnable(webView, request, "true");
        return new Runnable() {
            @Override
            public void run() {
                for (WebView target : targets) {
                    target.evaluateJavascript(script, null);
                }
                reply.run();
            }
        };
    }

    /** The MDM page has stopped: the page that asked for the force stop is called back. */
    public Runnable finishForceStopMdm(AppHost host) {
        // With no pending request there is nothing to answer, so the caller gets null instead of a
        // Runnable.
        if (pendingRequest == null) {
            return null;
        }
        // The reply goes to the page that asked for the stop, not to the MDM page; after the pair
        // is cleared, a second call returns null.
        Runnable reply = ((MainController) host).buildRunnable(pendingView, pendingRequest, "true");
        pendingView = null;
        pendingRequest = null;
        return reply;
    }
}
