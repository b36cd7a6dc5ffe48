/*
 * Connects the app's web pages to native Android features. JsBridge.execute parses each JSON
 * command from a page and hands it to a task on the shared executor, while view changes are posted
 * to one Handler. Start-up runs UnzipTask, which extracts the bundled assets when the packaged f.m
 * version is newer, and then initModules, which loads the module registry, restores the saved
 * session and calls the startup callback. The current core view, the media view, the HTML window
 * and the QR views are shared fields that tasks and callbacks reach through this controller.
 * Posted work runs in posting order, so a refresh posted before a media page load runs first.
 */
package app.bridge;

import abacus.com.hk.androidebook.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.host.AppConfig;
import app.host.AppHost;
import app.host.ErrorReporter;
import app.host.FileUtils;
import app.host.StartupCallback;
import app.host.StringCipher;

import app.host.callback.BoolCallback;
import app.host.callback.ConfirmationDialog;
import app.host.callback.HtmlShowLoadingTask;
import app.host.callback.HtmlShowProgressTask;
import app.host.callback.LoadingDialog;
import app.host.callback.ModuleStatusNotifier;
import app.host.callback.ProgressCancelCallback;
import app.host.callback.QrCancelListener;
import app.host.callback.QrConfirmListener;
import app.host.callback.QrOkListener;
import app.host.callback.QrOpenListener;
import app.host.callback.SingleButtonDialog;
import app.host.callback.SwapNotifier;
import app.host.callback.VoidCallback;

import app.bridge.command.LayoutProvider;
import app.bridge.command.CommandDispatcher;
import app.bridge.command.ModuleEntry;
import app.bridge.command.ModuleConfig;
import app.bridge.command.CommandHook;
import app.bridge.command.CommandTask;
import app.bridge.command.DownloadTask;
import app.bridge.command.LayoutMetrics;
import app.bridge.command.JsBridgeScript;
import app.bridge.command.JsCommandRunner;
import app.bridge.command.JsCommandTask;
import app.bridge.command.ManagerCommandTask;
import app.bridge.command.ModuleCommandTask;
import app.bridge.command.PageCommandTask;
import app.bridge.command.ProgressListener;
import app.bridge.command.ResponseListener;
import app.bridge.command.ResultListener;
import app.bridge.command.ScriptRunnable;
import app.bridge.command.ServerCommandTask;
import app.bridge.command.RecordingCommandTask;
import app.bridge.command.TextCodec;
import app.bridge.command.ZipCommandTask;


import app.scan.ScanCallback;
import app.scan.ScanController;
import app.scan.ScanResult;

import hk.com.torvoria.android.lib.ACEng;
import hk.com.torvoria.android.lib.view.AbacusActivityView;
import hk.com.torvoria.android.lib.view.AbacusCoreView;
import hk.com.torvoria.android.lib.view.AbacusMediaView;
import hk.com.torvoria.android.lib.view.AbacusQRControlView;
import hk.com.torvoria.android.lib.view.AbacusWebView;
import hk.com.torvoria.android.lib.view.AbacusYPWebView;
import hk.com.torvoria.android.lib.view.EBookPageView;
import hk.com.torvoria.android.lib.view.HtmlWindowView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Serves as both AppHost and CommandHook, so views and command tasks receive this one object and
 * cast it back to MainController to reach its handler.
 */
public class MainController implements AppHost,CommandHook {

    public AppConfig appConfig;
    public Activity activity;
    public final AbacusActivityView activityView;
    public RelativeLayout rootLayout;

    public String unzipStatusText = "檔案解壓縮進行中。。。";
    /**
     * Only configureDisplay reads this. When it is true, a phone-sized screen is also switched to
     * sensor landscape at once; the preferred orientation is recorded either way.
     */
    public boolean orientationLocked = false;

    public boolean ready=true;
    public LayoutProvider layoutProvider = null;
    public StartupCallback startupCallback = null;
    public ResultListener resultListener = null;


    /**
     * Lets anonymous and inner classes pass the controller on without writing MainController.this.
     */
    public final MainController owner = this;

    /**
     * This Handler is created without a Looper argument, so it posts to the Looper of the thread
     * that builds the controller. Construct the controller on the main thread so that posted view
     * changes run there.
     */
    public final Handler handler = new Handler();


    public AbacusCoreView coreView;
    public AbacusMediaView mediaView;

    /**
     * Core views keyed by module name. initModules registers the first core view under
     * appConfig.moduleName, and ensureModule adds one per configured module the first time it is
     * requested.
     */
    public final Map<String, AbacusCoreView> coreViews = new HashMap<String, AbacusCoreView>();



    /**
     * Runs when the media view is closed. It clears stayOpen, replaces the page with about:blank,
     * waits 100 ms and then hides the view; any error is ignored.
     */
    public final AbacusMediaView.ActionHandler onMediaClosed = new AbacusMediaView.ActionHandler() {
        @Override
        public void onAction() {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        mediaView.stayOpen = false;
                        mediaView.webView.loadUrl("about:blank");
                        Thread.sleep(100L);
                        mediaView.setVisibility(View.INVISIBLE);
                    } catch (Throwable ex) {
                    }
                }
            });
        }
    };

    /**
     * Runs from the media view's save button. It offers to add the file being viewed to the
     * device's image store, but only for a local path whose name ends in an image extension.
     */
    public final AbacusMediaView.ActionHandler onMediaSaved = new AbacusMediaView.ActionHandler() {
        @Override
        public void onAction() {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        final String path = mediaView.getViewingFilePath();
                        // An empty path, or one starting with http, names no local file, so
                        // nothing is offered.
                        if (!path.equals("") && !path.startsWith("http")) {
                            final File file = FileUtils.resolvePath(appConfig, path);
                            final String lowerCaseFileName = file.getName().toLowerCase();
                            // The extension test runs on the lower-cased name, so PHOTO.JPG passes
                            // as well as photo.jpg.
                            if (lowerCaseFileName.endsWith("bmp") || lowerCaseFileName.endsWith("gif") || lowerCaseFileName.endsWith("jpg") || lowerCaseFileName.endsWith("jpeg") || lowerCaseFileName.endsWith("png") || lowerCaseFileName.endsWith("svg")) {
                                MainController main = MainController.this;
                                int id = main.languageId;
                                String saveMessage = "保存相片？";
                                String bouttToSaveMessage = "是";
                                String cancelMessage = "否";
                                // languageId 1 selects the English texts; any other value keeps
                                // the Chinese defaults.
                                if (id == 1) {
                                    saveMessage = "Save to album ?";
                                    bouttToSaveMessage = "Yes";
                                    cancelMessage = "No";
                                }
                                BoolCallback callback = new BoolCallback() {
                                    public void onResult(boolean bl) {
                                        if (bl) {
                                            try {
                                                // The title is the full file name and the
                                                // description is the text before its first dot, e.g.
                                                // 'class.photo.jpg' gives 'class'. A failed insert
                                                // is ignored.
                                                MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, file.getName(), file.getName().split("\\.")[0]);
                                            } catch (Exception ex) {

                                            }
                                        }
                                    }
                                };
                                // The confirm goes through the HTML window with the chosen labels,
                                // and the callback saves only when it receives true.
                                main.htmlWindow.showConfirm(saveMessage, callback, id, bouttToSaveMessage, cancelMessage);
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });
        }
    };



    public AbacusWebView webView;
    public HtmlWindowView htmlWindow;
    public ModuleConfig moduleConfig = null;
    public WebView secondaryWebView = null;
    public WebView pickerWebView = null;
    /**
     * Set by openFilePicker together with pickerWebView: the script data and web view of the page
     * that opened the chooser.
     */
    public JsBridgeScript pendingCallback = null;
    /**
     * Written as text to accepted.m when a page sends the LI command with name AA and a first
     * field of 'true'.
     */
    public int acceptedState = 0;
    /**
     * The language of native texts: 1 gives English, and 3 gives a separate file-picker title. Any
     * command that carries nativeSystemLanguageUID changes it for all later texts.
     */
    public int languageId = 2;
    public final SoundController soundController = new SoundController(this);

    /**
     * Handles the QR reader's close button by posting a DelayedHideTask to this controller's
     * handler.
     */
    public final AbacusQRControlView.CloseButtonActionHandler qrListener = new QrListenerAdapter(this);
    public BeepManager beepManager;
    public ScanController barcodeScanner;
    public DecoratedBarcodeView barcodeView;
    public AbacusQRControlView qrControlView;
    public LayoutMetrics lastLayout = null;

    /**
     * A callback with no overridden methods, passed to showConfirm for PN and EPN2 commands.
     */
    public final ProgressCancelCallback emptyDialogCallback = new ProgressCancelCallback() {
    };

    /**
     * Receives camera scan results. A result counts only when its text is non-null and the QR view
     * is reading. Setting reading to false first makes later frames of the same code be ignored
     * until a listener turns reading back on.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(ScanResult result) {
            if (result.getText() != null && qrControlView.getIsReading()) {
                // Mode 2 hands the text back to a page callback and leaves the camera running.
                // Mode 1 gives the text to the single-scan handler and stops the camera.
                if (qrControlView.getCurrentMode() == 2) {
                    qrControlView.setReading(false);
                    beepManager.playBeepSoundAndVibrate();
                    MainController main = MainController.this;
                    AbacusQRControlView view = main.qrControlView;
                    Activity context = main.activity;
                    // The loading dialog is created on the first scan and reused for later ones.
                    if (view.scanDialog == null) {
                        view.scanDialog = new LoadingDialog(context);
                    }
                    view.scanDialog.show();
                    if (qrControlView.getCallBackHandler() != null) {
                        ResponseListener callBackHandler = qrControlView.getCallBackHandler();
                        String scanningID = qrControlView.getScanningID();
                        String text = result.getText();
                        // The handler must be an AppCommands.QrResultHandler whose host is a
                        // MainController, or the cast throws. The text is encoded before the job
                        // is posted through that host.
                        AppCommands.QrResultHandler resultHandler = (AppCommands.QrResultHandler) callBackHandler;
                        String encodedText = TextCodec.encodeString(text);
                        ScanningCallbackJob task = new ScanningCallbackJob(resultHandler, scanningID, encodedText);
                        ((MainController) resultHandler.host).runOnUi(task);
                    }
                } else if (qrControlView.getCurrentMode() == 1) {
                    AbacusQRControlView.ScanQRCallback singleHandler = qrControlView.getScanQRCallBackSingleHandler();
                    String text = result.getText();
                    // Mode 1 passes the raw text, not the encoded form, before scanning stops and
                    // the view is hidden.
                    singleHandler.onSuccess(text);
                    qrControlView.setReading(false);
                    beepManager.playBeepSoundAndVibrate();
                    barcodeScanner.stopScanning();
                    qrControlView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onResultPoints(List<ResultPoint> points) {
        }
    };

    /**
     * AppConfig keeps a back reference to this controller. The activity and view fields are not
     * set here and must be assigned before any method that uses them runs.
     */
    public MainController(AbacusActivityView abacusActivityView) {
        appConfig = new AppConfig();
        appConfig.controller = this;
        activityView = abacusActivityView;
    }


    /**
     * When unzipped is true, this registers the first core view and loads ModuleConfig.json. In
     * every case it then reads f.m as the app version, restores the session and calls
     * startupCallback.onStartup. Any failure, including a startupCallback that was never set, is
     * shown through showError with an UnlockStartupCallback.
     */
    public static void initModules(MainController main, boolean unzipped) {
        try {
            if (unzipped) {
                main.coreView.setModuleName(main.appConfig.moduleName);
                main.coreViews.put(main.appConfig.moduleName, main.coreView);
                String configJson = FileUtils.readFileAsString(new File(AppConfig.rootPath + "/ModuleConfig.json")).trim();
                // A blank registry file leaves moduleConfig as it was.
                if (!configJson.equals("")) {
                    ModuleConfig registry = new Gson().fromJson(configJson, ModuleConfig.class);
                    // A null entry makes requireNonNull throw, so moduleConfig is not assigned and
                    // the error dialog is shown instead.
                    for (ModuleEntry entry : registry.entries.values()) {
                        Objects.requireNonNull(entry);
                    }
                    main.moduleConfig = registry;
                }
            }
            // f.m is read from rootPath, the installed copy that UnzipTask compares with the
            // packaged one.
            String appVersion = FileUtils.readFileAsString(new File(AppConfig.rootPath, "f.m"));
            main.appConfig.appVersion = appVersion;
            main.restoreSession();
            main.startupCallback.onStartup(unzipped);
        } catch (Throwable ex) {
            main.owner.showError(ex.toString(), new UnlockStartupCallback(main));
        }
    }


    /**
     * Any throwable here is only printed. A Centre key mapped to null, or a null user token,
     * throws before the layout check, and then NullCheckJob is not posted.
     */
    public void refreshModules() {
        try {
            if (moduleConfig != null && moduleConfig.entries.containsKey("Centre")) {
                String userToken = appConfig.getUserToken();
                ModuleEntry centre = moduleConfig.entries.get("Centre");
                userToken.equals("");
                Objects.requireNonNull(centre);
            }
            if (layoutProvider != null) {
                handler.post(new NullCheckJob(this));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    // A new user token is kept in the saved session and the modules are checked against it.
    public void onUserTokenChanged() throws IOException {
        AppCommands.getInstance().saveSession(this);
        refreshModules();
    }

    /**
     * A null job is ignored; any other job runs later on the handler's thread, in posting order.
     */
    public void runOnUi(Runnable runnableJob) {
        if (runnableJob != null) {
            handler.post(runnableJob);
        }

    }

    /**
     * Posts the hiding, so command threads can call it. All dialogs of the window are hidden
     * before the window itself.
     */
    public void closeHtmlWindow() {


        handler.post(new Runnable() {
            public void run() {
                htmlWindow.hideAllDialogs();
                htmlWindow.setVisibility(View.INVISIBLE);
            }
        });

    }


    /**
     * The page sees the bridge as window.abacusCommand and calls abacusCommand.execute(json). Each
     * bridge keeps the web view it was added to and passes it to every task it starts.
     */
    public void addJsBridge(final WebView webView) {
        webView.addJavascriptInterface(new JsBridge(webView), "abacusCommand");
    }

    /**
     * Calls the page's window.onscale hook only when the page defines one; the result is not read.
     */
    public void evaluateScaleScript(final WebView webView) {

        handler.post(new Runnable() {
            public void run() {
                webView.evaluateJavascript("if (window.onscale) { window.onscale();}", null);
            }
        });
    }

    /**
     * The same as buildRunnableWithSuffix with an empty suffix.
     */
    public Runnable buildRunnable(final WebView wv, final JsBridgeScript jbs, final String message) {
        return buildRunnableWithSuffix(wv, jbs, message, "");
    }

    public Runnable buildRunnableWithSuffix(final WebView wv, final JsBridgeScript jbs, final String message, final String flag) {
        return new ScriptRunnable(this, wv, jbs, message, flag);
    }

    /**
     * These getters read the current coreView field, so after that field is replaced they return
     * the new view's children.
     */
    public EBookPageView getEBookPageView() {
        return coreView.getEBookPageView();
    }

    public AbacusWebView getMDMWebView() {
        return coreView.getMDMWebView();
    }

    public AbacusWebView getModuleWebView() {
        return coreView.getModuleWebView();
    }

    /**
     * layoutProvider starts as null and must be set before these two getters are called, or they
     * throw.
     */
    public ResultListener getResultListener() {
        return layoutProvider.getResultListener();
    }

    /** The current layout, from the activity's layout provider. */
    public LayoutMetrics getLayoutMetrics() {
        return layoutProvider.getLayoutMetrics();
    }

    /**
     * The window dialog is ready (IND): start-up goes on through the startup callback. The page
     * sends IND each time it loads, so a start-up that is already running is not begun again.
     */
    public void startupBrowser(StartupCallback startupCallback) {
        if (startupCallback.locked) {
            return;
        }
        // The lock is set before onReady runs, so an IND that arrives during start-up returns at
        // once.
        startupCallback.setLocked(true);
        try {
            startupCallback.onReady(true);
        } catch (Throwable ex) {
            // On failure the error dialog receives a ReleaseCallback that holds this callback; the
            // lock is not cleared here.
            showError(ex.toString(), new ReleaseCallback(startupCallback));
        }
    }

    public AbacusYPWebView getYPWebView() {
        return coreView.getYPWebView();
    }

    /**
     * Builds the window dialog's data as 'message|showYes|cancel|showNo' and posts it to the
     * host's handler. For example, with languageId 1, showConfirm("Loading", true, false, cb)
     * gives encoded 'Loading', then '|true|', encoded 'Cancel', then '|false'. The callback is
     * stored on the window before the post.
     */
    public void showConfirm(String message, boolean showYes, boolean showNo, ProgressCancelCallback confirmCallback) {
        HtmlWindowView htmlWindow = this.htmlWindow;
        int id = this.languageId;
        htmlWindow.dialogCallback = confirmCallback;
        String cancelText = id != 1 ? "取消" : "Cancel";
        String data = TextCodec.encodeString(message) + "|" + showYes + "|" + TextCodec.encodeString(cancelText) + "|" + showNo;
        ((MainController) htmlWindow.host).handler.post(new HtmlShowProgressTask(htmlWindow, data));
    }

    /**
     * Splits the message on '|'. 'Title|Body' gives the title 'Title' and the body 'Body', and any
     * further parts are dropped. A message with no '|', such as an exception's toString, becomes
     * the title, with the localized OK text as the body.
     */
    public void showError(String message, VoidCallback voidCallback) {
        String[] result = message.split("\\|");
        String errorName = result[0];
        String errorMessage = FileUtils.getOkMessage(this.languageId);
        if (result.length >= 2) {
            errorMessage = result[1];
        }
        this.htmlWindow.showAlert(errorName, this.languageId, voidCallback, errorMessage);
    }

    /**
     * Posts the encoded text to the window's loading view; clearHtmlWindow does the same with an
     * empty string.
     */
    public void showHtmlMessage(String str) {
        HtmlWindowView htmlWindow = this.htmlWindow;
        String data = TextCodec.encodeString(str);
        ((MainController) htmlWindow.host).handler.post(new HtmlShowLoadingTask(htmlWindow, data));
    }

    public void showHtmlWindow() {


        handler.post(new Runnable() {
            public void run() {
                htmlWindow.setVisibility(View.VISIBLE);
            }
        });
    }

    public void clearHtmlWindow() {
        HtmlWindowView htmlWindow = this.htmlWindow;
        String data = TextCodec.encodeString("");
        ((MainController) htmlWindow.host).handler.post(new HtmlShowLoadingTask(htmlWindow, data));
    }

    /**
     * Shows an image or video page in mode 1. The whole map is turned into JSON, encoded and
     * passed as the data query of the bundled media.html. The 'path' value must be a String or
     * null, or the cast throws.
     */
    public void showMedia(Map<String, Object> map, final boolean closeButton, final boolean saveButton) {
        // Posts its refresh task first, so on the handler queue that task runs before the path is
        // set and the page is loaded below.
        requestRefresh(true);
        final String path = (String) map.get("path");

        mediaView.setTransparentView(false);
        mediaView.setMode(1);
        final String url = "file:///android_asset/windowdialog/media.html?data=" + TextCodec.encodeString(new Gson().toJson(map));
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaView.setViewingFilePath(path);
                mediaView.loadPage(url, false);
                updateMediaView(owner, true, closeButton, saveButton);
            }
        });


    }

    /**
     * Must run on the view's thread, which is why callers post it. Button visibility is set even
     * when hiding. Hiding also clears stayOpen and loads about:blank before the view goes
     * invisible, and updateLayout runs last in both cases.
     */
    public static void updateMediaView(MainController main, boolean show, boolean closeButton, boolean saveButton) {

        main.mediaView.setCloseButtonVisible(closeButton);
        main.mediaView.setSaveButtonVisible(saveButton);

        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        if (!show) {
            main.mediaView.stayOpen = false;
            main.mediaView.webView.loadUrl("about:blank");
        }
        main.mediaView.setVisibility(visibility);
        main.mediaView.updateLayout();
    }

    /** Closes the audio page (media view mode 2) if it is shown; an image or video page stays. */
    public void stopPlayback(boolean isPause) {
        if (mediaView != null && mediaView.mode == 2) {
            handler.post(new Runnable() {
                public void run() {
                    updateMediaView(MainController.this, false, false, false);
                }
            });
        }
    }

    /**
     * Plays audio through the bundled audio.html page in media view mode 2. An http or file:/
     * address is used as given; any other path is resolved against appConfig and turned into a
     * file URI. The page is loaded later by DelayedMediaLoader, with loop as its keep-open flag.
     */
    public void playAudio(String str, boolean loop) {
        String audioPath = str.startsWith("http") || str.startsWith("file:/") ? str : FileUtils.resolvePath(appConfig, str).toURI().toString();
        AudioBridge audioBridge = AudioBridge.getInstance();
        audioBridge.host = this;
        // The shared AudioBridge takes this controller as its host and stops what it was playing
        // before the new page is built.
        audioBridge.stopPlayback(true);
        File file = new File(appConfig.resourceDir);
        File playPage = new File(file, "windowdialog/audio.html");
        HashMap hashMap = new HashMap();
        hashMap.put("audioPath", audioPath);
        // Both values come from the shared AudioBridge as text and go into the page's JSON data.
        hashMap.put("playBackRate", audioBridge.volume.toString());
        hashMap.put("volume", audioBridge.gain.toString());
        mediaView.setTransparentView(true);
        mediaView.setMode(2);

        // The page path becomes a file URL, with the map as encoded JSON in the data query.
        final String str2 = "file://" + FileUtils.toFileUrlPath(playPage) + "?data=" + TextCodec.encodeString(new Gson().toJson(hashMap));


        // The 200 ms wait runs on the cached executor, so the calling thread is not held; the page
        // load and the visibility change happen later on the handler.
        appConfig.cachedExecutor.submit(new DelayedMediaLoader(this, str2, loop));

    }


    /**
     * Opens the system chooser for a gallery item and records which page asked. requestCode 2
     * picks an image; any other code picks a video from the external images collection. The result
     * comes back to the activity under the same request code.
     */
    public void openFilePicker(WebView webView, JsBridgeScript jsBridgeScript, int requestCode) {
        this.pickerWebView = webView;
        this.pendingCallback = jsBridgeScript;
        Intent chooser;

        if (requestCode == 2) {
            chooser = new Intent("android.intent.action.PICK");
            chooser.setType("image/*");
        } else {
            chooser = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            chooser.setType("video/*");
        }
        // Chooser title: 1 gives English, 3 gives a separate Chinese text, and any other value
        // keeps the default.
        int i = this.languageId;
        String title = "選擇檔案";
        if (i == 1) {
            title = "Choose a file";
        } else if (i == 3) {
            title = "选择档案";
        }
        Intent tempIntent = Intent.createChooser(chooser, title);
        activity.startActivityForResult(tempIntent, requestCode);
    }

    /**
     * storageMode 1 loads index.html from the packaged assets. Other modes load it from rootPath
     * on disk, where UnzipTask extracts it.
     */
    public void loadIndex() {
        coreView.setVisibility(View.VISIBLE);
        String result = "file://" + AppConfig.rootPath;
        if (AppConfig.storageMode == 1) {
            result = "file:///android_asset";
        }
        AbacusWebView mainView = coreView.getMainView();
        mainView.webView.loadUrl(result + "/index.html");
        coreView.setLoaded(true);
    }

    /**
     * Decides between phone and tablet from the physical screen diagonal, and builds
     * HttpClient.osDetails as '<Phone|Tablet>;<app name> <versionName>;Android <release>'.
     */
    public final void configureDisplay() {


        StrictMode.VmPolicy.Builder building = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(building.build());
        StrictMode.VmPolicy.Builder detectFileUriExposure = building.detectFileUriExposure();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixels divided by dots per inch gives inches. For example, 1920 by 1080 pixels at 440
        // dpi is about 4.36 by 2.45 inches, a diagonal of about 5.0, so the device counts as a
        // phone.
        float height = displayMetrics.heightPixels / displayMetrics.ydpi;
        float width = displayMetrics.widthPixels / displayMetrics.xdpi;

        double sqrt = Math.sqrt((double) ((height * height) + (width * width)));


        // Screens under 6.5 inches are treated as phones.
        if (sqrt < 6.5d) {
            // Phones are recorded as sensor landscape; the activity itself is switched now only
            // when orientationLocked is set.
            this.appConfig.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            if (this.orientationLocked) {
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            this.appConfig.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        // The label follows the recorded orientation only: sensor gives Tablet and anything else
        // gives Phone.
        String str = this.appConfig.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? "Tablet" : "Phone";
        // The name from appConfig is a fallback, replaced by the app_name resource when that can
        // be read.
        String resolveAppName = this.appConfig.resolveAppName();
        try {
            resolveAppName = this.activity.getString(R.string.app_name);
        } catch (Exception ex) {
        }
        PackageInfo packageInfo;
        try {
            packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            // A NameNotFoundException for the app's own package is rethrown unchecked through
            // sneakyThrow.
            throw sneakyThrow(ex);
        }
        HttpClient.osDetails = str + ";" + resolveAppName + " " + packageInfo.versionName + ";Android " + Build.VERSION.RELEASE;
    }

    /**
     * Maps the core view's device orientation: 2 gives sensor landscape, 3 gives sensor portrait,
     * and any other value gives unspecified, which leaves the choice to the system.
     */
    public final void applyOrientation() {
        int id = this.coreView.getDeviceOrientation();
        int mode = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (id != 2) {
            if (id == 3) {
                mode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
        } else {
            mode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        activity.setRequestedOrientation(mode);
    }


    /**
     * Shows the page's params as a native message whose OK button goes to QrOkListener. Empty
     * params skip the dialog and send 'true' straight to the page callback through onError. Any
     * open QR dialog is dismissed first.
     */
    public void showNativeDialog(final WebView webView, final JsBridgeScript jsBridgeScript) {
        AbacusQRControlView.ScanResultListener listener;

        listener = new AbacusQRControlView.ScanResultListener() {
            @Override
            public void onSuccess(String str) {
            }

            @Override
            public void onError(String str) {
                // onError also turns reading back on, so the scanner accepts results again.
                qrControlView.setReading(true);
                webView.evaluateJavascript(jsBridgeScript.buildCallbackScript("", TextCodec.encodeString(str)), null);
            }
        };
        AbacusQRControlView view = qrControlView;
        String message = jsBridgeScript.params;
        Activity context = activity;
        view.dismissDialog();
        if (!message.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new QrOkListener(view, listener));
            builder.create().show();
        } else {
            listener.onError("true");
        }
    }

    /**
     * Shows QR-related dialogs requested by a page. params is a '|'-separated request whose first
     * field picks the dialog; any other first field does nothing. Both listener methods turn
     * reading back on and send the encoded text to the page's callback.
     */
    public void startQrScan(final WebView webView, final JsBridgeScript jsBridgeScript) {
        AbacusQRControlView.ScanResultListener listener = new AbacusQRControlView.ScanResultListener() {
            @Override
            public void onSuccess(String str) {
                qrControlView.setReading(true);
                webView.evaluateJavascript(jsBridgeScript.buildCallbackScript("", TextCodec.encodeString(str)), null);
            }

            @Override
            public void onError(String str) {
                qrControlView.setReading(true);
                webView.evaluateJavascript(jsBridgeScript.buildCallbackScript("", TextCodec.encodeString(str)), null);
            }
        };
        AbacusQRControlView view = qrControlView;
        String request = jsBridgeScript.params;
        Context context = activity;
        // Limit -1 keeps empty trailing fields, so 'SHOW_MESSAGE|T|M||N' still has five parts,
        // with an empty image. SHOW_MESSAGE needs at least five parts and SHOW_INFORMATION at
        // least six, or the indexing throws.
        String[] parts = request.split("\\|", -1);
        String action = parts[0];
        Bitmap bitmap = null;
        if (action.equalsIgnoreCase("SHOW_MESSAGE")) {
            view.dismissDialog();
            String title = parts[1];
            String message = parts[2];
            String image = parts[3];
            String note = parts[4];
            // The title goes to the dialog constructor while the title view is cleared; the last
            // field fills the name view.
            SingleButtonDialog dialog = new SingleButtonDialog(context, title);
            dialog.titleView.setText("");
            dialog.messageView.setText(message);
            dialog.nameView.setText(note);
            // An empty message hides its view rather than showing a blank line.
            if (message.equalsIgnoreCase("")) {
                dialog.messageView.setVisibility(View.GONE);
            } else {
                dialog.messageView.setVisibility(View.VISIBLE);
            }
            if (image.startsWith("http")) {
                // A web address is no Base64; when it fails to decode the dialog shows no image.
                try {
                    byte[] bytes = Base64.decode(image, Base64.NO_WRAP);
                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                } catch (IllegalArgumentException ex) {
                }
            } else if (!image.equalsIgnoreCase("")) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(image));
                } catch (Exception ex) {
                }
            }
            // The icon view is shown only when a bitmap was made.
            if (bitmap != null) {
                dialog.iconView.setVisibility(View.VISIBLE);
                dialog.iconView.setImageBitmap(bitmap);
            } else {
                dialog.iconView.setVisibility(View.GONE);
            }
            // The yes button goes to QrConfirmListener with this dialog and the listener above.
            QrConfirmListener confirmListener = new QrConfirmListener(view, dialog, listener);
            dialog.yesButton.setOnClickListener(confirmListener);
            dialog.show();
        } else if (action.equalsIgnoreCase("SHOW_INFORMATION")) {
            view.dismissDialog();
            String title = parts[1];
            String subtitle = parts[2];
            String message = parts[3];
            String image = parts[4];
            String note = parts[5];
            ConfirmationDialog dialog = new ConfirmationDialog(context, title, subtitle);
            dialog.titleView.setText("");
            dialog.messageView.setText(message);
            dialog.nameView.setText(note);
            if (message.equalsIgnoreCase("")) {
                dialog.messageView.setVisibility(View.GONE);
            } else {
                dialog.messageView.setVisibility(View.VISIBLE);
            }
            if (image.startsWith("http")) {
                // A web address is no Base64; when it fails to decode the dialog shows no image.
                try {
                    byte[] bytes = Base64.decode(image, Base64.NO_WRAP);
                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
                } catch (IllegalArgumentException ex) {
                }
            } else if (!image.equalsIgnoreCase("")) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(image));
                } catch (Exception ex) {
                }
            }
            if (bitmap != null) {
                dialog.iconView.setImageBitmap(bitmap);
                dialog.iconView.setVisibility(View.VISIBLE);
            } else {
                dialog.iconView.setVisibility(View.GONE);
            }
            // This dialog has two buttons: yes goes to QrOpenListener and cancel goes to
            // QrCancelListener, and both receive the same listener.
            QrOpenListener openListener = new QrOpenListener(view, dialog, context, listener);
            dialog.yesButton.setOnClickListener(openListener);
            QrCancelListener cancelListener = new QrCancelListener(view, dialog, listener);
            dialog.cancelButton.setOnClickListener(cancelListener);
            dialog.show();
        }
    }

    public String getIpAddress() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return ipAddress != 0 ? String.format("%d.%d.%d.%d", ipAddress & 255, (ipAddress >> 8) & 255, (ipAddress >> 16) & 255, (ipAddress >> 24) & 255) : "";
    }


    /**
     * Adds a core view for a configured module the first time it is requested. A name already in
     * coreViews, a missing registry or an unknown name changes nothing. Every registry entry is
     * checked for null on each call, so one null entry throws even when another name is requested.
     */
    public final void ensureModule(String moduleName) {

        if (!this.coreViews.containsKey(moduleName)) {
            ModuleConfig moduleConfig = this.moduleConfig;
            if (moduleConfig != null) {

                Map<String, ModuleEntry> entries = moduleConfig.entries;
                if (entries != null) {
                    Iterator<String> it = entries.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        Objects.requireNonNull(this.moduleConfig.entries.get(key));
                        // A configured module gets its own core view, set up like the first one.
                        if (key.equals(moduleName)) {
                            android.view.LayoutInflater inflater = activity.getLayoutInflater();
                            // Inflated with no parent and set up with this controller as both host
                            // and hook; here it is only stored, not attached.
                            AbacusCoreView view = (AbacusCoreView) inflater.inflate(R.layout.abacus_core_view, null);
                            view.setup(inflater, activity, this, this);
                            view.setModuleName(moduleName);
                            coreViews.put(moduleName, view);
                        }
                    }
                }
            }
        }
    }


    /**
     * Collects the web views of the current mode and posts a ModuleStatusNotifier for them. Mode 1
     * gives the e-book page and its split pane, 2 the exercise view, 3 the module view, 5 the YP
     * search view, and any other mode the main view.
     */
    public void postActiveWebViews() {

        AbacusCoreView coreView = this.coreView;
        ArrayList<WebView> webViews = new ArrayList<WebView>();
        int mode = coreView.webViewMode;
        WebView mainWebView;
        if (mode == 1) {
            webViews.add(coreView.ebookPageView.getWebView());
            mainWebView = coreView.ebookPageView.getSplitPaneWebView();
        } else if (mode == 2) {
            mainWebView = coreView.exerciseView.getWebView();
        } else if (mode == 3) {
            mainWebView = coreView.moduleView.getWebView();
        } else if (mode == 5) {
            mainWebView = coreView.ypView.getSearchView();
        } else {
            mainWebView = coreView.mainView.getWebView();
        }
        webViews.add(mainWebView);
        ((MainController) coreView.controller).handler.post(new ModuleStatusNotifier(webViews));
    }

    /**
     * Switches the current core view to mode i by showing one child view and hiding the others,
     * then posts a SwapNotifier with the same list that postActiveWebViews builds. Setting the
     * mode the view already has does nothing.
     */
    public void setCoreMode(int i) {

        AbacusCoreView coreView = this.coreView;
        if (coreView.webViewMode != i) {
            coreView.webViewMode = i;
            // The refresh is requested before the views swap, so its posted task runs ahead of the
            // SwapNotifier.
            if (coreView.controller != null) {
                ((MainController) coreView.controller).requestRefresh(true);
            }
            WebView mainWebView;
            AbacusWebView abacusWebView;
            ArrayList<WebView> webViews = new ArrayList<WebView>();
            int mode = coreView.webViewMode;
            if (mode == 1) {
                coreView.exerciseView.setVisibility(View.INVISIBLE);
                coreView.ypView.setVisibility(View.INVISIBLE);
                coreView.moduleView.setVisibility(View.INVISIBLE);
                coreView.mainView.setVisibility(View.INVISIBLE);
                coreView.ebookPageView.setVisibility(View.VISIBLE);
                // Only the e-book view is refreshed when it is shown.
                coreView.ebookPageView.refreshViews();
                webViews.add(coreView.ebookPageView.getWebView());
                mainWebView = coreView.ebookPageView.getSplitPaneWebView();
            } else {
                if (mode == 2) {
                    coreView.mainView.setVisibility(View.INVISIBLE);
                    coreView.ypView.setVisibility(View.INVISIBLE);
                    coreView.ebookPageView.setVisibility(View.INVISIBLE);
                    coreView.moduleView.setVisibility(View.INVISIBLE);
                    coreView.exerciseView.setVisibility(View.VISIBLE);
                    abacusWebView = coreView.exerciseView;
                    mainWebView = abacusWebView.getWebView();

                } else if (mode == 5) {
                    coreView.exerciseView.setVisibility(View.INVISIBLE);
                    coreView.ebookPageView.setVisibility(View.INVISIBLE);
                    coreView.moduleView.setVisibility(View.INVISIBLE);
                    coreView.mainView.setVisibility(View.INVISIBLE);
                    coreView.ypView.setVisibility(View.VISIBLE);
                    mainWebView = coreView.ypView.getSearchView();

                } else if (mode == 3) {
                    coreView.exerciseView.setVisibility(View.INVISIBLE);
                    coreView.ypView.setVisibility(View.INVISIBLE);
                    coreView.ebookPageView.setVisibility(View.INVISIBLE);
                    coreView.mainView.setVisibility(View.INVISIBLE);
                    coreView.moduleView.setVisibility(View.VISIBLE);
                    abacusWebView = coreView.moduleView;
                    mainWebView = abacusWebView.getWebView();

                } else {
                    coreView.exerciseView.setVisibility(View.INVISIBLE);
                    coreView.ypView.setVisibility(View.INVISIBLE);
                    coreView.ebookPageView.setVisibility(View.INVISIBLE);
                    coreView.moduleView.setVisibility(View.INVISIBLE);
                    coreView.mainView.setVisibility(View.VISIBLE);
                    abacusWebView = coreView.mainView;
                    mainWebView = abacusWebView.getWebView();

                }
            }
            webViews.add(mainWebView);
            AppHost appHost = coreView.controller;
            if (appHost != null) {
                ((MainController) appHost).handler.post(new SwapNotifier(coreView, webViews));
            }


        }
    }


    /**
     * Posts a ClearFilePathTask when forced, or when the media view is not set to stay open.
     * mediaView must already be set.
     */
    public void requestRefresh(boolean requestRefresh) {
        if (requestRefresh || (!mediaView.stayOpen)) {

            handler.post(new ClearFilePathTask(this));



        }
    }

    /**
     * Restores the saved session from %APPDATA%/lbk.dat. The bytes go through ACEng.DABM, then as
     * UTF-8 text through ACEng.DAMS2 and TextCodec.decodeString, and the result is parsed as a
     * JSON map. Known keys are applied in order; a failure is only printed, so keys applied before
     * it stay in place. A missing or empty file changes nothing.
     */
    public void restoreSession() {
        try {
            File dat = FileUtils.resolvePath(appConfig, "%APPDATA%/lbk.dat");
            byte[] temp = FileUtils.readFileBytes(dat);
            if (temp != null && temp.length > 0) {

                String cipherKey = StringCipher.key;
                byte[] bytes = ACEng.DABM(temp);

                String text = (new String(bytes, StandardCharsets.UTF_8));
                String str = TextCodec.decodeString(ACEng.DAMS2(text));
                Map map3 = new Gson().fromJson(str, Map.class);

                // Each value is turned back into text with toString and parsed again by Gson.
                // Stored entries are added to the existing storage map, replacing equal keys.
                if (map3.containsKey("storage")) {
                    Map storage = new Gson().fromJson(map3.get("storage").toString(), Map.class);
                    AppCommands.getInstance().storage.putAll(storage);
                }

                if (map3.containsKey("userToken")) {
                    String userToken = map3.get("userToken").toString();
                    // The token goes to appConfig.setTokenParts, not into the storage map.
                    appConfig.setTokenParts(userToken);
                }

                if (map3.containsKey("kid")) {
                    UserDataHolder.getInstance().kid = new Gson().fromJson(map3.get("kid").toString(), Object.class);
                }

                if (map3.containsKey("userInfo")) {
                    UserDataHolder.getInstance().userInfo = new Gson().fromJson(map3.get("userInfo").toString(), Object.class);
                }

            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Throws any throwable without declaring it: the unchecked cast to T means no checked
     * exception has to be declared. The RuntimeException return type lets callers write 'throw
     * sneakyThrow(ex)', so the branch ends and later code treats variables as assigned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The object pages see as abacusCommand. There is one per web view, so each task knows which
     * page to answer.
     */
    public class JsBridge {
        public final WebView webView;

        public JsBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * WebView calls this on a background thread, not the main thread. The JSON needs a
         * 'command' such as 'ABACOM:PN:Name'. The optional 'callerID' (default '0'),
         * 'nativeRequest' (default '') and 'returnError' (a 'true' or 'false' string) go into the
         * JsBridgeScript. Prefixes other than ABACOM and abacusCommand are ignored. Any failure
         * goes to ErrorReporter on this thread, with a null script if parsing failed first.
         */
        @JavascriptInterface
        public void execute(String json) {
            JsBridgeScript script = null;
            try {
                HashMap map = (HashMap) new Gson().fromJson(json, JsBridgeScript.TYPE_HASH_MAP);
                String[] command = ((String) map.get("command")).split(":");
                if (map.containsKey("nativeSystemLanguageUID")) {
                    // The language changes for every later native text, not only for this command.
                    languageId = Integer.valueOf((String) map.get("nativeSystemLanguageUID"));
                }
                String callerId = "0";
                if (map.containsKey("callerID")) {
                    callerId = (String) map.get("callerID");
                }
                String nativeRequest = "";
                if (map.containsKey("nativeRequest")) {
                    nativeRequest = (String) map.get("nativeRequest");
                }
                boolean returnError = map.containsKey("returnError")
                        ? Boolean.valueOf((String) map.get("returnError")).booleanValue() : false;
                script = new JsBridgeScript(callerId, nativeRequest, returnError);
                ExecutorService service = appConfig.cachedExecutor;
                if (command[0].equals("ABACOM") || command[0].equals("abacusCommand")) {
                    // Pick the task by the command prefix; unknown prefixes go to the generic task.
                    Runnable runnable;
                    String action = command[1];
                    // PN expects nativeRequest as 'text|showYes|showNo', e.g.
                    // 'Downloading|true|false'. All three fields are read even for NO_LOADING, so
                    // a request with fewer fields throws. NO_LOADING shows nothing, NO_PROGRESS
                    // clears the window, and any other text opens the progress dialog before the
                    // task is queued.
                    if (action.startsWith("PN") || action.startsWith("ProgressNative")) {
                        String[] request = nativeRequest.split("\\|");
                        boolean showYes = Boolean.parseBoolean(request[1]);
                        boolean showNo = Boolean.parseBoolean(request[2]);
                        if (!request[0].equals("NO_LOADING")) {
                            if (request[0].equals("NO_PROGRESS")) {
                                clearHtmlWindow();
                            } else {
                                showConfirm(request[0], showYes, showNo, emptyDialogCallback);
                            }
                        }
                        runnable = new ModuleCommandTask(owner, webView, command[2], script);
                    } else if (action.startsWith("DN") || action.startsWith("DynamicNative")) {
                        runnable = new CommandTask(owner, webView, command[2], script);
                    } else if (action.startsWith("EN") || action.startsWith("EBookNative")) {
                        runnable = new JsCommandRunner(owner, webView, command[2], script);
                    } else if (action.startsWith("EPN2")) {
                        String[] request = nativeRequest.split("\\|");
                        boolean showYes = Boolean.parseBoolean(request[1]);
                        boolean showNo = Boolean.parseBoolean(request[2]);
                        showConfirm(request[0], showYes, showNo, emptyDialogCallback);
                        runnable = new DownloadTask(owner, webView, command[2], script);
                    } else if (action.startsWith("EPN") || action.startsWith("EBookProgressNative")) {
                        String[] request = nativeRequest.split("\\|");
                        showConfirm(request[0], false, false, null);
                        runnable = new DownloadTask(owner, webView, command[2], script);
                    } else if (action.startsWith("SN") || action.startsWith("SoundNative")) {
                        runnable = new RecordingCommandTask(owner, webView, command[2], script);
                    } else if (action.startsWith("ASN") || action.startsWith("AbacusServerNative")) {
                        runnable = new ServerCommandTask(owner, webView, command[2], script);
                    } else if (action.startsWith("LI")) {
                        if (command[2].equals("AA") && nativeRequest.split("\\|")[0].equals("true")) {
                            FileUtils.writeText(new File(AppConfig.rootPath, "accepted.m"), String.valueOf(acceptedState), false);
                            handler.post(new TermsAcceptedTask(MainController.this));
                        }
                        return;
                    } else if (action.startsWith("MN") || action.startsWith("MDMNative")) {
                        runnable = new CommandDispatcher(owner, webView, command[2], script);
                    } else if (action.startsWith("CN") || action.startsWith("ChatNative")) {
                        runnable = new ManagerCommandTask(owner, webView, command[2], script);
                    } else if (action.startsWith("YN") || action.startsWith("YPNativeTask")) {
                        runnable = new PageCommandTask(owner, webView, command[2], script);
                    } else if (action.startsWith("PZ")) {
                        runnable = new ZipCommandTask(owner, webView, command[2], script);
                    } else {
                        service.submit(new JsCommandTask(owner, webView, command[1], script));
                        return;
                    }
                    // Every chosen task runs on the shared cached executor rather than on the
                    // bridge thread.
                    service.submit(runnable);
                }
            } catch (Throwable ex) {
                new ErrorReporter(ex, owner, webView, script).run();
            }
        }
    }

    /**
     * Extracts the packaged asset.zip into rootPath off the main thread and reports progress as a
     * percentage, then prepares the configuration. onPostExecute then either shows the error or
     * starts initModules.
     */
    public class UnzipTask extends AsyncTask<String, Integer, Boolean> {


        public final ProgressListener progressListener;
        public final MainController mainController = MainController.this;

        public UnzipTask(ProgressListener progressCallback) {
            this.progressListener = progressCallback;
        }

        /**
         * Set when doInBackground fails; onPostExecute checks this field, not the returned flag.
         */
        public Exception unzipError = null;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = true;
            ZipInputStream zis = null;

            try {

                // Extract the bundled assets only when the packaged f.m is newer than the installed one.
                File root = new File(AppConfig.rootPath);
                boolean newVersion = true;
                File versionFile = new File(root, "f.m");
                // When no installed f.m exists, the packaged assets count as new.
                if (versionFile.exists()) {
                    String version1 = FileUtils.readFileAsString(versionFile);
                    // Up to 32 KB of the packaged f.m is read with a single read call, and the two
                    // texts are compared as four-part versions; assets are extracted again only
                    // when the packaged version is strictly greater.
                    byte[] buffer = new byte[0x8000];
                    InputStream open = activity.getAssets().open("f.m");
                    open.read(buffer);
                    open.close();
                    String version2 = new String(buffer);
                    newVersion = FileUtils.toFourPartVersion(version2).compareTo(FileUtils.toFourPartVersion(version1)) > 0;
                }
                if (newVersion) {

                    handler.post(new UnzipStatusTask(this));


                    AssetManager assets = activity.getAssets();
                    if (!root.exists()) {
                        root.mkdirs();
                    }

                    zis = new ZipInputStream(assets.open("asset.zip"));
                    ZipEntry ze;
                    int count = 0;
                    int total = 0;

                    // The first pass only counts entries so that progress can be given as a
                    // percentage. The stream is then reopened, because a ZipInputStream cannot go
                    // back.
                    while ((ze = zis.getNextEntry()) != null) {
                        total++;
                    }
                    zis.close();

                    byte[] buffer = new byte[0x8000];
                    zis = new ZipInputStream(assets.open("asset.zip"));
                    while ((ze = zis.getNextEntry()) != null) {
                        File file = new File(root, ze.getName());
                        String dirPath = root.getCanonicalPath();
                        String filePath = file.getCanonicalPath();
                        // Comparing canonical paths keeps an entry such as '../x' from being
                        // written outside root. Such an entry aborts the whole run through
                        // unzipError.
                        if (!filePath.startsWith(dirPath)) {
                            throw new Exception("Unzip security issue !");
                        } else if (ze.isDirectory()) {
                            file.mkdirs();
                        } else {
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            // Existing files are overwritten, because the output stream opens with
                            // append set to false.
                            file.createNewFile();
                            int len;
                            FileOutputStream fout = new FileOutputStream(file, false);
                            try {
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // so this loop copies exactly one entry.
                                while ((len = zis.read(buffer)) != -1) {
                                    fout.write(buffer, 0, len);
                                }
                            } finally {
                                // we must always close the output file
                                fout.close();
                            }
                        }
                        // Percent of entries done: the 50th of 200 entries reports 25, however
                        // large each file is.
                        publishProgress((int) (++count * 100.0 / total));
                    }
                }


                File initModuleResources = new File(root, "init-ModuleResources.xml");
                File moduleResources = new File(root, "ModuleResources.xml");

                // The initial resource file is copied only when no ModuleResources.xml exists, so
                // an existing file is kept.
                if (!moduleResources.exists() && initModuleResources.exists()) {
                    FileUtils.writeText(moduleResources, FileUtils.readFileAsString(initModuleResources), false);
                }

                appConfig.loadConfiguration();

                // verifyInstall runs only when usesAbaXml is false and storageMode is not 1, the
                // mode in which loadIndex reads from the packaged assets.
                if (!appConfig.usesAbaXml && AppConfig.storageMode != 1) {
                    appConfig.verifyInstall();
                }


            } catch (Exception e) {
                unzipError = e;
                success = false;

            } finally {
                try {
                    // Closes whichever zip stream is still open after an error; closing it again
                    // after a normal run does no harm.
                    if (zis != null)
                        zis.close();
                } catch (IOException e) {
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // On failure, the error dialog receives an InitModulesCallback that holds this task.
            // On success, initModules starts at once with unzipped set to true, on the main
            // thread.
            if (unzipError != null) {

                owner.showError(unzipError.toString(), new InitModulesCallback(this));
            } else {
                initModules(MainController.this, true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Passes each value from 0 to 100 to the listener given at construction.
            int progress = values[0].intValue();
            progressListener.reportProgress(progress);
        }
    }

}
