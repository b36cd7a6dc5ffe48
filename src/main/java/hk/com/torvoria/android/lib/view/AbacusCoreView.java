/*
 * Holds the stacked content views of the screen and tracks which one is active. setup is called
 * with the controller as both host and hook. It inflates six children in order (main, module,
 * eBook page, exercise, MDM, YP), hides all but the main view, configures their WebViews and
 * registers the controller's JavaScript bridge on every WebView they contain. webViewMode then
 * selects which child answers scroll-view and touch queries: 0 main, 1 eBook page, 2 exercise, 3
 * module, 4 MDM. updateLayouts asks each child that exists to recompute its layout.
 */
package hk.com.torvoria.android.lib.view;

import abacus.com.hk.androidebook.R;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.host.AppHost;
import app.bridge.command.CommandHook;
import app.bridge.MainController;
import app.host.callback.YpAlertChromeClient;
import app.host.callback.YpChromeClient;
import app.host.callback.YpUrlClient;
import app.host.callback.YpWebViewClient;

public class AbacusCoreView extends RelativeLayout {

    public AbacusCoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stored by setup and handed to every child that takes a host.
     */
    public AppHost controller; // The Main Controller
    public String moduleName = "";
    // WebViews of the Class
    public AbacusWebView mainView;
    /**
     * Each child view is null until setup runs; updateLayouts checks for that, but the mode
     * lookups and setMDMViewVisible do not.
     */
    public AbacusWebView moduleView;
    public EBookPageView ebookPageView;
    public AbacusWebView exerciseView;
    public AbacusWebView mdmView;
    public AbacusYPWebView ypView;

    // Setup Methods
    public void setup(LayoutInflater inflater, Context context, AppHost host, CommandHook hook) {
        // hook is cast to MainController for every bridge registration below, so any other
        // CommandHook makes setup throw ClassCastException.
        controller = host;
        // Main Web View
        mainView = (AbacusWebView) inflater.inflate(R.layout.abacuswebview, null);
        // Added first, so every later child draws above it; it is the only child left visible
        // after setup.
        this.addView(mainView);
        mainView.setup(context, host, false);
        WebView webView = mainView.getWebView();
        // JS_BRIDGE
        ((MainController) hook).addJsBridge(webView);
        // For Module Web View
        moduleView = (AbacusWebView) inflater.inflate(R.layout.abacuswebview, null);
        this.addView(moduleView);
        moduleView.setVisibility(View.INVISIBLE);
        // Visibility is set before setup, as for every other hidden child; setup's third argument
        // is false for all AbacusWebView children except the MDM view.
        moduleView.setup(context, host, false);
        ((MainController) hook).addJsBridge(moduleView.getWebView());
        // For eBook View
        this.ebookPageView = (EBookPageView) inflater.inflate(R.layout.ebookpage, null);
        this.addView(this.ebookPageView);
        this.ebookPageView.setVisibility(View.INVISIBLE);
        // Setup
        EBookPageView pageView = this.ebookPageView;
        // The eBook page is wired field by field: host and context first, then each WebView is
        // looked up by id and configured.
        pageView.controller = host;
        pageView.context = context;
        pageView.setBackgroundColor(Color.LTGRAY);
        pageView.mainWebView = (WebView) pageView.findViewById(R.id.mainWebView);
        // WebViews come in main-pane and split-pane pairs: page views use pageZoomable and false,
        // text-search views true and true, tools views false and true; the toolbar also uses false
        // and true.
        pageView.configureWebView(pageView.mainWebView, pageView.pageZoomable, false);
        pageView.textSearchWebView = (WebView) pageView.findViewById(R.id.textSearchWebView);
        // Every eBook WebView except the main page starts hidden.
        pageView.textSearchWebView.setVisibility(View.INVISIBLE);
        pageView.configureWebView(pageView.textSearchWebView, true, true);
        pageView.toolsWebView = (WebView) pageView.findViewById(R.id.toolsWebView);
        pageView.toolsWebView.setVisibility(View.INVISIBLE);
        pageView.configureWebView(pageView.toolsWebView, false, true);
        pageView.splitPaneWebView = (WebView) pageView.findViewById(R.id.splitPaneWebView);
        pageView.splitPaneWebView.setVisibility(View.INVISIBLE);
        pageView.configureWebView(pageView.splitPaneWebView, pageView.pageZoomable, false);
        pageView.splitPaneTextSearchWebView = (WebView) pageView.findViewById(R.id.splitPaneTextSearchWebView);
        pageView.splitPaneTextSearchWebView.setVisibility(View.INVISIBLE);
        pageView.configureWebView(pageView.splitPaneTextSearchWebView, true, true);
        pageView.splitPaneToolsWebView = (WebView) pageView.findViewById(R.id.splitPaneToolsWebView);
        pageView.splitPaneToolsWebView.setVisibility(View.INVISIBLE);
        pageView.configureWebView(pageView.splitPaneToolsWebView, false, true);
        pageView.toolbarWebView = (WebView) pageView.findViewById(R.id.toolbarWebView);
        pageView.toolbarWebView.setVisibility(View.INVISIBLE);
        pageView.configureWebView(pageView.toolbarWebView, false, true);
        pageView.horizontalSplitButton = (ImageButtonEx) pageView.findViewById(R.id.buttonsliderhori);
        pageView.horizontalSplitButton.setVisibility(View.INVISIBLE);
        // Both split handles start hidden and share one drag listener, so a drag on either goes to
        // the same handler.
        pageView.horizontalSplitButton.setOnTouchListener(pageView.splitDragListener);
        pageView.verticalSplitButton = (ImageButtonEx) pageView.findViewById(R.id.buttonslidervert);
        pageView.verticalSplitButton.setVisibility(View.INVISIBLE);
        pageView.verticalSplitButton.setOnTouchListener(pageView.splitDragListener);
        // Page touch handling with gesture detection
        WebView mainPage = pageView.mainWebView;
        // Only the two page views get gesture handling; each listener and detector pair is built
        // for that one WebView.
        mainPage.setOnTouchListener(pageView.new PageTouchListener(mainPage,
                new GestureDetector(pageView.context, pageView.new WebViewGestureListener(pageView.mainWebView))));
        WebView splitPage = pageView.splitPaneWebView;
        splitPage.setOnTouchListener(pageView.new PageTouchListener(splitPage,
                new GestureDetector(pageView.context, pageView.new WebViewGestureListener(pageView.splitPaneWebView))));
        // JS_BridgeS
        ((MainController) hook).addJsBridge(this.ebookPageView.getWebView());
        ((MainController) hook).addJsBridge(this.ebookPageView
                .getTextSearchWebView());
        ((MainController) hook).addJsBridge(this.ebookPageView.getToolsWebView());
        ((MainController) hook).addJsBridge(this.ebookPageView
                .getSplitPaneWebView());
        ((MainController) hook).addJsBridge(this.ebookPageView
                .getSplitPaneTextSearchWebView());
        ((MainController) hook).addJsBridge(this.ebookPageView
                .getSplitPaneToolsWebView());
        ((MainController) hook).addJsBridge(this.ebookPageView
                .getToolbarWebView());

        // Exercise View
        exerciseView = (AbacusWebView) inflater.inflate(R.layout.abacuswebview, null);
        // Exercise and MDM views follow the module view's pattern: added, hidden, set up, then
        // bridged.
        this.addView(exerciseView);
        exerciseView.setVisibility(View.INVISIBLE);
        exerciseView.setup(context, host, false);
        ((MainController) hook).addJsBridge(exerciseView.getWebView());
        // MDMWebView
        mdmView = (AbacusWebView) inflater.inflate(R.layout.abacuswebview, null);
        this.addView(mdmView);
        mdmView.setVisibility(View.INVISIBLE);
        // The only AbacusWebView child set up with true as the third argument.
        mdmView.setup(context, host, true);
        ((MainController) hook).addJsBridge(mdmView.getWebView());
        // YPWebView
        ypView = (AbacusYPWebView) inflater.inflate(R.layout.abacusypwebview, null);
        this.addView(ypView);
        // The YP view holds two WebViews, a search view and a page view, configured inline with
        // their own clients.
        ypView.setVisibility(View.INVISIBLE);
        // Setup
        ypView.host = host;
        // Search View
        ypView.searchView = (WebView) ypView.findViewById(R.id.searchView);
        // Scripts and DOM storage are on, while file pages may not reach other files or origins
        // through script; plain file loading stays allowed.
        ypView.searchView.getSettings().setJavaScriptEnabled(true);
        ypView.searchView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        ypView.searchView.getSettings().setDomStorageEnabled(true);
        ypView.searchView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        ypView.searchView.getSettings().setAllowFileAccessFromFileURLs(false);
        ypView.searchView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        ypView.searchView.getSettings().setSaveFormData(false);
        ypView.searchView.getSettings().setSupportZoom(false);
        ypView.searchView.getSettings().setDisplayZoomControls(false);
        ypView.searchView.getSettings().setBuiltInZoomControls(true);
        ypView.searchView.getSettings().setLoadWithOverviewMode(false);
        ypView.searchView.setAnimationCacheEnabled(false);
        ypView.searchView.setAlwaysDrawnWithCacheEnabled(false);
        ypView.searchView.setDrawingCacheEnabled(false);
        ypView.searchView.setVerticalScrollBarEnabled(false);
        ypView.searchView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        ypView.searchView.getSettings().setAllowFileAccess(true);
        ypView.searchView.getSettings().setSupportMultipleWindows(false);
        ypView.searchView.layout(0, 0, 0, 0);
        ypView.searchView.getSettings().setUseWideViewPort(false);
        // Transparent background, with the drawable's alpha cleared when one exists, so content
        // beneath shows through.
        ypView.searchView.setBackgroundColor(Color.TRANSPARENT);
        if (ypView.searchView.getBackground() != null) {
            ypView.searchView.getBackground().setAlpha(0);
        }
        // The search view uses the alert chrome client and the URL client, unlike the page view's
        // clients set further down.
        ypView.searchView.setWebChromeClient(new YpAlertChromeClient(ypView));
        ypView.searchView.setWebViewClient(new YpUrlClient(ypView));
        // Page View
        ypView.pageView = (WebView) ypView.findViewById(R.id.pageView);
        ypView.pageView.getSettings().setJavaScriptEnabled(true);
        ypView.pageView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        ypView.pageView.getSettings().setDomStorageEnabled(true);
        ypView.pageView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        ypView.pageView.getSettings().setAllowFileAccessFromFileURLs(false);
        ypView.pageView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The page view differs from the search view: UTF-8 default text, zoom on, and overview
        // mode with a wide viewport, so pages load zoomed out to their full width.
        ypView.pageView.getSettings().setDefaultTextEncodingName("utf-8");
        ypView.pageView.getSettings().setSaveFormData(false);
        ypView.pageView.getSettings().setAllowFileAccess(true);
        ypView.pageView.getSettings().setSupportMultipleWindows(false);
        ypView.pageView.getSettings().setSupportZoom(true);
        ypView.pageView.getSettings().setBuiltInZoomControls(true);
        ypView.pageView.getSettings().setDisplayZoomControls(false);
        ypView.pageView.getSettings().setLoadWithOverviewMode(true);
        ypView.pageView.getSettings().setUseWideViewPort(true);
        ypView.pageView.setWebChromeClient(new YpChromeClient(ypView));
        ypView.pageView.setWebViewClient(new YpWebViewClient(ypView));
        ((MainController) hook).addJsBridge(ypView.getSearchView());
        ((MainController) hook).addJsBridge(ypView.getPageView());

    }

    // State Control Methods
    public int deviceOrientation = 0;
    public boolean loaded = false;

    /**
     * Skips any child that setup has not created; the eBook page refreshes through refreshViews,
     * the YP view through layoutViews and the rest through updateLayout.
     */
    public void updateLayouts() {
        // Main View
        if (mainView != null) {
            mainView.updateLayout();
        }
        // Module View
        if (moduleView != null) {
            moduleView.updateLayout();
        }
        // EBookPage View
        if (ebookPageView != null) {
            ebookPageView.refreshViews();
        }
        // Exercise View
        if (exerciseView != null) {
            exerciseView.updateLayout();
        }
        // MDMWebView
        if (mdmView != null) {
            mdmView.updateLayout();
        }
        // YPWebView
        if (ypView != null) {
            ypView.layoutViews();
        }
    }

    // Getter Methods
    public ScrollView getCurrentScrollView() {
        // Extract Current WebView Instance
        AbacusWebView webView;
        // Mode 1, the eBook page, and any unknown mode return null; for example, mode 3 returns
        // the module view's scroll view.
        switch (webViewMode) {
            case 0:
                webView = mainView;
                break;
            case 2:
                webView = exerciseView;
                break;
            case 3:
                webView = moduleView;
                break;
            case 4:
                webView = mdmView;
                break;
            default:
                return null;
        }
        // Throws NullPointerException if the chosen child does not exist yet.
        return webView.getScrollView();
    }

    public int getCurrentTouchY() {
        int result = 0;
        // Unlike getCurrentScrollView, mode 1 maps to the eBook page, and every other value,
        // including 0 and unknown modes, falls back to the main view; mode 7 therefore reads
        // mainView's touch Y.
        switch (webViewMode) {
            case 1:
                result = ebookPageView.getTouchY();
                break;
            case 2:
                result = exerciseView.getTouchY();
                break;
            case 3:
                result = moduleView.getTouchY();
                break;
            case 4:
                result = mdmView.getTouchY();
                break;
            default:
                result = mainView.getTouchY();
                break;
        }
        return result;
    }

    /**
     * defaultMode is a compile-time constant, so using it before its declaration compiles and sets
     * the mode to 0.
     */
    public int webViewMode = defaultMode;
    public static final int defaultMode = 0;

    /**
     * Returns the raw mode number; the mapping to views is the one used by the two lookups above.
     */
    public int getCurrentWebViewMode() {
        return webViewMode;
    }

    public int getDeviceOrientation() {
        return deviceOrientation;
    }

    public EBookPageView getEBookPageView() {
        return ebookPageView;
    }

    public AbacusWebView getExerciseView() {
        return exerciseView;
    }

    public AbacusWebView getMDMWebView() {
        return mdmView;
    }

    public AbacusWebView getMainView() {
        return mainView;
    }

    public String getModuleName() {
        return moduleName;
    }

    public AbacusWebView getModuleWebView() {
        return moduleView;
    }

    public AbacusYPWebView getYPWebView() {
        return ypView;
    }

    // Setter Methods

    public void setDeviceOrientation(int value) {
        // Stored as given, with no check against any orientation constant.
        deviceOrientation = value;
    }

    /**
     * Only stores the flag.
     */
    public void setLoaded(boolean value) {
        loaded = value;
    }

    public void setMDMViewVisible(boolean value) {
        // false hides the MDM view with INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        int viewState = View.INVISIBLE;
        if (value) {
            viewState = View.VISIBLE;
        }
        mdmView.setVisibility(viewState);
    }

    /**
     * Stored as given; getModuleName returns it, starting from an empty string.
     */
    public void setModuleName(String name) {
        moduleName = name;
    }

}
