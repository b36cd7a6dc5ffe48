/*
 * Builds the whole screen inside one RelativeLayout and hands its parts to a MainController. The
 * static setters write process-wide AppConfig values and the instance setters store startup
 * options, so both must run before initView. initView creates the controller and copies those
 * options into it. It then inflates and wires, in order, the core view, media overlay, QR scanner
 * overlay, HTML window and login web view, and applies the display configuration last. Getters,
 * rotation and key handling all go through that controller, so they return null or do little until
 * initView has run.
 */
package hk.com.torvoria.android.lib.view;

import abacus.com.hk.androidebook.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.scan.ScanController;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import app.host.AppConfig;
import app.host.FileUtils;
import app.bridge.command.LayoutProvider;
import app.bridge.command.ModuleConfig;
import app.bridge.MainController;
import app.host.callback.HtmlWindowChromeClient;
import app.host.callback.HtmlWindowWebViewClient;
import app.host.callback.MediaChromeClient;
import app.host.callback.MediaTouchListener;
import app.host.callback.MediaWebViewClient;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.LoggerProvider;

public class AbacusActivityView extends RelativeLayout {

    public AbacusActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Host APP Setup Methods
    public String startupUnzipMessage = "檔案解壓縮進行中。。。";

    /**
     * Only read by initView, which copies it into the controller once; setting it afterwards does
     * not reach the running controller.
     */
    public void setStartupUnzipMessage(String message) {
        startupUnzipMessage = message;
    }

    public boolean forceMobileLandScapeOnly = false;

    /**
     * Like the unzip message, this is copied into controller.orientationLocked during initView, so
     * it must be set before that call.
     */
    public void setForceMobileLandScapeOnly(boolean value) {
        forceMobileLandScapeOnly = value;
    }

    /**
     * Static, so it changes AppConfig for every instance; a null path is ignored and the previous
     * root path stays in place.
     */
    public static void setResourcePath(String path) {
        if (path != null) {
            AppConfig.rootPath = path;
        }
    }

    public static void setResourceType(int type) {
        AppConfig.storageMode = type;
    }

    /**
     * A null token is ignored, leaving any earlier pending value untouched.
     */
    public static void setMessageDeviceToken(String token) {
        if (token != null) {
            AppConfig.pendingMessage = token;
        }
    }

    /**
     * Stays null until initView; the getters that check it return null before then.
     */
    public MainController controller = null;

    public void initView(Activity parentActivity, Bundle savedInstanceState, LayoutProvider callback) {
        // The controller is created around this view, and rootLayout is then found through
        // controller.activityView, so the inflated layout must contain mainViewLayout or the
        // addView calls below fail.
        controller = new MainController(this);
        controller.unzipStatusText = startupUnzipMessage;
        controller.orientationLocked = forceMobileLandScapeOnly;
        controller.activity = parentActivity;
        controller.layoutProvider = callback;
        controller.rootLayout = (RelativeLayout) controller.activityView.findViewById(R.id.mainViewLayout);
        LayoutInflater layoutInflater = parentActivity.getLayoutInflater();
        // Readying Parameters
        String deviceToken = Settings.Secure.getString(parentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id and model are written into the controller's AppConfig before any child
        // view is set up.
        AppConfig config = controller.appConfig;
        config.token = deviceToken;
        config.deviceModel = Build.MODEL;
        // Cleaning up temp folder
        try {
            // The %TEMP% placeholder is resolved to a real folder, which is deleted and recreated
            // so each start begins with an empty temp area; any failure here is swallowed so
            // startup continues.
            File tempFile = FileUtils.resolvePath(config, "%TEMP%");
            if (tempFile.exists()) {
                FileUtils.deleteRecursively(tempFile);
            }
            tempFile.mkdirs();
        } catch (Exception ex) {
            // Do Nothing - Just skip this block
        }
        // Suppress Jericho
        Config.LoggerProvider = LoggerProvider.DISABLED;
        // Core View
        controller.coreView = (AbacusCoreView) layoutInflater.inflate(R.layout.abacus_core_view, null);
        // Setup Main Layout
        controller.rootLayout.addView(controller.coreView);
        // The controller is passed as both host and hook; the core view casts the hook to
        // MainController to register JavaScript bridges on each of its WebViews.
        controller.coreView.setup(layoutInflater, parentActivity, controller, controller);
        // Media View
        AbacusMediaView mediaView = (AbacusMediaView) layoutInflater.inflate(R.layout.abacusmediaview, null);
        controller.mediaView = mediaView;
        // Setup
        controller.rootLayout.addView(controller.mediaView);
        // Children are added to rootLayout in order, so later ones draw above earlier ones; the
        // media overlay starts hidden above the core view.
        mediaView.setVisibility(View.INVISIBLE);
        mediaView.controller = controller;
        // WebView Data
        mediaView.webView = (WebView) mediaView.findViewById(R.id.webView);
        // Scripts and DOM storage are on so pages can use the bridge added below, while file pages
        // may not read other files or origins through script.
        mediaView.getWebView().getSettings().setJavaScriptEnabled(true);
        mediaView.getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mediaView.getWebView().getSettings().setDomStorageEnabled(true);
        mediaView.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        mediaView.getWebView().getSettings().setAllowFileAccessFromFileURLs(false);
        mediaView.getWebView().getSettings().setAllowUniversalAccessFromFileURLs(false);
        mediaView.getWebView().getSettings().setSaveFormData(false);
        mediaView.getWebView().getSettings().setSupportZoom(true);
        mediaView.getWebView().getSettings().setDisplayZoomControls(false);
        mediaView.getWebView().getSettings().setBuiltInZoomControls(true);
        mediaView.getWebView().getSettings().setLoadWithOverviewMode(false);
        mediaView.getWebView().setAnimationCacheEnabled(false);
        mediaView.getWebView().setAlwaysDrawnWithCacheEnabled(false);
        mediaView.getWebView().setDrawingCacheEnabled(false);
        mediaView.getWebView().setVerticalScrollBarEnabled(false);
        mediaView.getWebView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Loading file URLs themselves stays allowed, so local pages can be opened in this view.
        mediaView.getWebView().getSettings().setAllowFileAccess(true);
        mediaView.getWebView().getSettings().setSupportMultipleWindows(false);
        // Gives a zero-sized initial frame; the real size comes from the layout params that
        // AbacusMediaView.updateLayout sets.
        mediaView.getWebView().layout(0, 0, 0, 0);
        mediaView.getWebView().getSettings().setUseWideViewPort(false);
        mediaView.setTransparentView(false);
        mediaView.getWebView().setWebChromeClient(new MediaChromeClient(mediaView));
        mediaView.getWebView().setWebViewClient(new MediaWebViewClient(mediaView));
        mediaView.getWebView().setOnTouchListener(new MediaTouchListener(mediaView));
        // Both buttons must be assigned before the visibility and handler setters below, which
        // dereference them without null checks.
        mediaView.saveButton = (ImageButtonEx) mediaView.findViewById(R.id.buttonsave);
        mediaView.closeButton = (ImageButtonEx) mediaView.findViewById(R.id.buttonclose);
        mediaView.setCloseButtonVisible(false);
        mediaView.setCloseButtonActionHandler(controller.onMediaClosed);
        mediaView.setSaveButtonVisible(false);
        mediaView.setSaveButtonActionHandler(
                controller.onMediaSaved);
        // Pages in this WebView reach the controller through a global object named abacusCommand.
        mediaView.getWebView().addJavascriptInterface(controller
                        .new JsBridge(mediaView.getWebView()),
                "abacusCommand");
        // QR Code control
        AbacusQRControlView qrView = (AbacusQRControlView) layoutInflater.inflate(R.layout.qrcode_zxing_layout, null);
        controller.qrControlView = qrView;
        // Setup
        controller.rootLayout.addView(controller.qrControlView);
        qrView.setVisibility(View.INVISIBLE);
        qrView.closeButton = (ImageButtonEx) qrView.findViewById(R.id.buttonclose);
        // BarCode ZXing
        controller.barcodeView = (DecoratedBarcodeView) controller.activityView.findViewById(R.id.zxing_barcode_scanner);
        // Decoding is limited to QR codes read as UTF-8; the hint map repeats both settings, and
        // its capacity of two matches the two hints.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        controller.barcodeView.getBarcodeView().setDecoderFactory(
                new DefaultDecoderFactory(formats, hints, "UTF-8", 0));
        // The activity's own launch intent is reused and modified here, so the scan action and the
        // unlocked-orientation extra stay on that intent after setup.
        Intent intent = controller.activity.getIntent();
        intent.putExtra("SCAN_ORIENTATION_LOCKED", false);
        intent.setAction("com.google.zxing.client.android.SCAN");
        controller.barcodeView.initializeFromIntent(intent);
        // Start continuous decoding with the QR scan callback
        controller.barcodeView.decodeContinuous(controller.scanCallback);
        controller.barcodeScanner = new ScanController(
                controller.activity, controller.barcodeView);
        controller.barcodeScanner.initializeFromIntent(intent, savedInstanceState);
        // Scanning is stopped straight away and the overlay is marked not reading, to match its
        // hidden state; decodeContinuous has already registered scanCallback for later scans.
        controller.barcodeScanner.stopScanning();
        controller.qrControlView.setReading(false);
        controller.beepManager = new BeepManager(controller.activity);
        controller.qrControlView.setCloseButtonActionHandler(
                controller.qrListener);
        // HTML Window
        controller.htmlWindow = (HtmlWindowView) layoutInflater.inflate(R.layout.htmlwindowview, null);
        // Setup
        controller.htmlWindow.host = controller;
        // WebView Data
        controller.htmlWindow.webView = (WebView) controller.htmlWindow.findViewById(R.id.webView);
        // Same script and file rules as the media view, but zoom is off and text defaults to
        // UTF-8.
        controller.htmlWindow.webView.getSettings().setJavaScriptEnabled(true);
        controller.htmlWindow.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        controller.htmlWindow.webView.getSettings().setDomStorageEnabled(true);
        controller.htmlWindow.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        controller.htmlWindow.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        controller.htmlWindow.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        controller.htmlWindow.webView.getSettings().setDefaultTextEncodingName("utf-8");
        controller.htmlWindow.webView.getSettings().setSaveFormData(false);
        controller.htmlWindow.webView.getSettings().setAllowFileAccess(true);
        controller.htmlWindow.webView.getSettings().setSupportMultipleWindows(false);
        controller.htmlWindow.webView.getSettings().setSupportZoom(false);
        controller.htmlWindow.webView.getSettings().setBuiltInZoomControls(false);
        controller.htmlWindow.webView.getSettings().setDisplayZoomControls(false);
        controller.htmlWindow.webView.getSettings().setLoadWithOverviewMode(false);
        controller.htmlWindow.webView.getSettings().setUseWideViewPort(false);
        // A transparent colour plus zero alpha on any background drawable lets the views beneath
        // show through.
        controller.htmlWindow.webView.setBackgroundColor(Color.TRANSPARENT);
        if (controller.htmlWindow.webView.getBackground() != null) {
            controller.htmlWindow.webView.getBackground().setAlpha(0);
        }
        // Setup Client
        controller.htmlWindow.webView
                .setWebChromeClient(new HtmlWindowChromeClient(controller.htmlWindow));
        controller.htmlWindow.webView
                .setWebViewClient(new HtmlWindowWebViewClient(controller.htmlWindow));
        // Command Bridge
        controller.htmlWindow.webView
                .addJavascriptInterface(controller.htmlWindow.new JsBridge(controller
                                .htmlWindow.webView),
                        "abacusCommand");
        // The HTML window starts visible and is added last, so it draws on top of the core, media
        // and QR layers; getLoadingView returns it.
        controller.htmlWindow.setVisibility(View.VISIBLE);
        controller.rootLayout.addView(controller.htmlWindow);
        // PZ Login View - Abacus Web View
        AbacusWebView pzView = (AbacusWebView) layoutInflater.inflate(R.layout.abacuswebview, null);
        controller.webView = pzView;
        // Setup
        controller.webView.setup(parentActivity, controller, true);
        // The login web view is set up and hidden but is not added to rootLayout in this method;
        // configureDisplay then runs as the final step.
        controller.webView.setVisibility(View.INVISIBLE);
        // Configure Display
        controller.configureDisplay();
    }

    /**
     * Reapplies the display configuration after rotation or other changes; it is skipped before
     * initView, and any Throwable from it is swallowed so the change itself still completes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) {
            try {
                controller.configureDisplay();
            } catch (Throwable error) {
                // DO NOTHING - Skip this method
            }
        }
    }

    /**
     * Turns the 1-based language uid into a 0-based index, so uid 2 gives 1; controller is not
     * null-checked, so this must follow initView.
     */
    public int getLanguageIndex() {
        return controller.appConfig.getLanguageUid() - 1;
    }

    public RelativeLayout getLoadingView() {
        RelativeLayout result = null;
        if (controller != null) {
            result = controller.htmlWindow;
        }
        return result;
    }

    public ModuleConfig getModuleConfig() {
        ModuleConfig result = null;
        if (controller != null) {
            result = controller.moduleConfig;
        }
        return result;
    }

    /**
     * Reads the core view directly with no null check, so it needs initView to have run.
     */
    public String getModuleName() {
        return controller.coreView.getModuleName();
    }

    public RelativeLayout getPZLoginView() {
        RelativeLayout result = null;
        if (controller != null) {
            result = controller.webView;
        }
        return result;
    }

    /**
     * The barcode view gets the key first; because || short-circuits, the layout's own handling
     * runs only when the scanner does not consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (controller != null) {
            return controller.barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
