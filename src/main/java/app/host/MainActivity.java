/*
 * Hosts an AbacusActivityView inside mainLayout and drives its MainController through the activity
 * lifecycle. onCreate builds the views, starts layout and orientation watching and checks
 * permissions; only when all are granted does showWindowDialog load the start-up page.
 * resizeLayout keeps mainLayout sized to the display minus the system insets and rebuilds the
 * controller's views when the layout changes. It is reached from LayoutWatcher, the orientation
 * listener, configuration changes and StartupCallback. keyboardHeight is written by LayoutWatcher
 * and read back through layoutProvider. Lifecycle callbacks post tasks to the controller's handler
 * and chat tasks to ChatManager's executor.
 */
package app.host;

import abacus.com.hk.androidebook.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.display.SystemInsets;
import app.bridge.ChatManager;
import app.bridge.ChatDisconnectTask;
import app.bridge.ChatConnectTask;
import app.bridge.MainAppActiveTask;
import app.bridge.MainController;
import app.bridge.ScrollTask;
import app.bridge.StateHolder;
import app.bridge.ViewActiveJob;
import app.bridge.ViewInactiveTask;
import app.host.callback.ButtonClickRunner;
import app.host.callback.InactiveNotifier;
import app.bridge.command.LayoutProvider;
import app.bridge.command.LayoutMetrics;
import app.bridge.command.ResultListener;
import app.bridge.command.TextCodec;

import hk.com.torvoria.android.lib.view.AbacusActivityView;
import hk.com.torvoria.android.lib.view.AbacusCoreView;
import hk.com.torvoria.android.lib.view.AbacusMediaView;
import hk.com.torvoria.android.lib.view.HtmlWindowView;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {
    public OrientationEventListener orientationListener;
    /**
     * Keyboard height in pixels. It is 0 when no keyboard is shown or the gap below the visible
     * frame is at most 15% of the display height.
     */
    public int keyboardHeight = 0;
    /**
     * Passed to the activity view as its start-up unzip message in onCreate.
     */
    public String startupMessage = "檔案解壓縮進行中。。。";
    /**
     * Label of the only button in the showError dialog; pressing it finishes the activity.
     */
    public String yesLabel = "是";
    /**
     * Message shown through showError when any requested permission is denied.
     */
    public String initFailure = "初始化失敗";
    /**
     * Handed to setForceMobileLandScapeOnly in onCreate, before initView.
     */
    public boolean forceLandscape = false;
    /**
     * Title of the showError dialog.
     */
    public String appTitle = "AbacusActivity";
    /**
     * Outer container watched by LayoutWatcher; its visible frame gives the keyboard gap.
     */
    public RelativeLayout containerLayout = null;
    /**
     * Holds the activity view; resizeLayout sets its size and margins, and layoutProvider reads
     * them back.
     */
    public RelativeLayout mainLayout = null;
    public final MainActivity self = this;
    /**
     * When a flag is false, its permissions are neither checked nor requested. The storage flag
     * covers both write and read storage.
     */
    public boolean requestStorage = true;
    public boolean requestAudio = true;
    public boolean requestCamera = true;
    /**
     * Gives the controller the current layout, with the keyboard height in pixels. Width and
     * height are mainLayout's params as last set by resizeLayout.
     */
    public final LayoutProvider layoutProvider = new LayoutProvider() {
        @Override
        public LayoutMetrics getLayoutMetrics() {
            LayoutMetrics layout = new LayoutMetrics();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            MainActivity.this.self.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MainActivity.this.mainLayout.getLayoutParams();
            layout.width = layoutParams.width;
            layout.height = layoutParams.height;
            layout.keyboardHeight = MainActivity.this.keyboardHeight;
            layout.scale = displayMetrics.density;
            return layout;
        }

        @Override
        public ResultListener getResultListener() {
            // A new handler is built on every call; each one only holds this activity.
            return new ResultHandler(MainActivity.this);
        }
    };
    /**
     * Null until onCreate inflates it, so lifecycle callbacks that can run without it check for
     * null first.
     */
    public AbacusActivityView activityView = null;

    /**
     * Runs only once every permission is granted, from onCreate or onRequestPermissionsResult. The
     * layout is sized first. The callback is set on both the controller and the HTML window's
     * start-up state before loadUrl, so both hooks are in place when the page starts loading.
     */
    public void showWindowDialog() {
        resizeLayout(false);
        AbacusActivityView abacusActivityView = this.activityView;
        StartupCallback startupCallback = new StartupCallback(this);
        MainController mainController = abacusActivityView.controller;
        mainController.startupCallback = startupCallback;
        HtmlWindowView htmlWindowView = mainController.htmlWindow;
        htmlWindowView.startupState = new StateHolder(mainController, startupCallback);
        htmlWindowView.webView.loadUrl("file:///android_asset/windowdialog/dialog.html");
    }

    /**
     * Sizes mainLayout to the display minus the insets and offsets it by the top and left insets.
     * Example: 1080x2340 with insets top 80 and bottom 130 gives 1080x2130 at top margin 80.
     * Controller views are rebuilt only when the layout changed or force is set.
     */
    public void resizeLayout(boolean force) {
        boolean changed;
        int left;
        int top;
        int right = 0;
        // Each side is read separately; without insets all four sides are 0 and mainLayout fills
        // the display.
        if (SystemInsets.hasInsets(this.self)) {
            left = SystemInsets.getInsets(this.self).left;
        } else {
            left = 0;
        }
        if (SystemInsets.hasInsets(this.self)) {
            top = SystemInsets.getInsets(this.self).top;
        } else {
            top = 0;
        }
        if (SystemInsets.hasInsets(this.self)) {
            right = SystemInsets.getInsets(this.self).right;
        }
        int bottom = SystemInsets.hasInsets(this.self) ? SystemInsets.getInsets(this.self).bottom : 0;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.self.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = (displayMetrics.widthPixels - left) - right;
        int height = (displayMetrics.heightPixels - top) - bottom;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.mainLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.topMargin = top;
        layoutParams.leftMargin = left;
        this.mainLayout.setLayoutParams(layoutParams);
        // Before the controller exists only mainLayout is resized; the views are not rebuilt.
        MainController mainController = this.activityView.controller;
        if (mainController != null) {
            // Read back through the provider, so width and height are the params just set and
            // keyboardHeight is LayoutWatcher's latest value.
            LayoutMetrics layout = mainController.layoutProvider.getLayoutMetrics();
            LayoutMetrics lastLayout = mainController.lastLayout;
            // Scale is not compared, so a density-only change rebuilds nothing unless forced.
            if (lastLayout == null || layout.keyboardHeight != lastLayout.keyboardHeight || layout.width != lastLayout.width || layout.height != lastLayout.height) {
                changed = true;
            } else {
                changed = false;
            }
            if (changed || force) {
                // The new layout is stored first, so repeated calls with the same layout skip
                // the rebuild.
                mainController.lastLayout = layout;
                for (AbacusCoreView abacusCoreView : mainController.coreViews.values()) {
                    abacusCoreView.updateLayouts();
                }
                AbacusMediaView abacusMediaView = mainController.mediaView;
                if (abacusMediaView != null) {
                    abacusMediaView.updateLayout();
                }
                HtmlWindowView htmlWindowView = mainController.htmlWindow;
                if (htmlWindowView != null) {
                    ViewHost viewHost = htmlWindowView.host;
                    LayoutMetrics windowLayout;
                    if (viewHost != null) {
                        // The web view takes the host controller's metrics, less one pixel of
                        // height. Without a host it gets a freshly built LayoutMetrics.
                        windowLayout = ((MainController) viewHost).getLayoutMetrics();
                    } else {
                        windowLayout = new LayoutMetrics();
                    }
                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) htmlWindowView.webView.getLayoutParams();
                    layoutParams2.width = windowLayout.width;
                    layoutParams2.height = windowLayout.height - 1;
                    htmlWindowView.webView.setLayoutParams(layoutParams2);
                }
                ScrollView currentScrollView = mainController.coreView.getCurrentScrollView();
                if (currentScrollView != null) {
                    // Keep the touched point centred in the area above the keyboard
                    int centreY = (layout.height - layout.keyboardHeight) / 2;
                    // Example: layout height 2130 and keyboard 940 give a centre of 595. A touch
                    // at 900 scrolls by 305; a touch at 500 gives -95 and no scroll is posted.
                    int currentTouchY = mainController.coreView.getCurrentTouchY() - centreY;
                    if (currentTouchY > 0) {
                        // The scroll is posted to the controller's handler instead of run here, so
                        // it happens after the current layout pass.
                        mainController.handler.post(new ScrollTask(currentScrollView, currentTouchY));
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MainController mainController;
        String str;
        AbacusActivityView abacusActivityView = this.activityView;
        if (abacusActivityView != null && (mainController = abacusActivityView.controller) != null) {
            if (requestCode != 1) {
                if (requestCode != 2) {
                    return;
                }
                if (resultCode != RESULT_OK) {
                    str = "";
                } else {
                    str = FileUtils.getPathFromUri(mainController.activity, intent.getData());
                }
            } else if (resultCode != RESULT_OK) {
                str = "";
            } else {
                str = FileUtils.getPathFromUri(mainController.activity, intent.getData());
            }
            String encode = TextCodec.encodeString(str);
            mainController.runOnUi(mainController.buildRunnable(mainController.pickerWebView, mainController.pendingCallback, encode));
        }
    }

    @Override
    public void onBackPressed() {
        AbacusActivityView abacusActivityView = this.activityView;
        if (abacusActivityView != null) {
            MainController mainController = abacusActivityView.controller;
            if (mainController != null) {
                AbacusCoreView abacusCoreView = mainController.coreView;
                ViewHost viewHost = abacusCoreView.controller;
                if (viewHost != null && abacusCoreView.webViewMode == 1) {
                    ((MainController) viewHost).handler.post(new ButtonClickRunner(abacusCoreView));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        MainController mainController;
        AbacusActivityView abacusActivityView = this.activityView;
        if (abacusActivityView != null && (mainController = abacusActivityView.controller) != null) {
            try {
                File resolvePath = FileUtils.resolvePath(mainController.appConfig, "%TEMP%");
                if (resolvePath.exists()) {
                    FileUtils.deleteRecursively(resolvePath);
                }
                resolvePath.mkdirs();
            } catch (Exception unused) {
            }
        }
        OrientationEventListener orientationEventListener = this.orientationListener;
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        MainController mainController;
        super.onPause();
        AbacusActivityView abacusActivityView = this.activityView;
        if (abacusActivityView != null && (mainController = abacusActivityView.controller) != null) {
            mainController.handler.post(new MainAppActiveTask(mainController, mainController.ready));
            ChatManager chatManager = ChatManager.getInstance();
            chatManager.executor.submit(new ChatDisconnectTask(chatManager));
            mainController.handler.post(new ViewInactiveTask(mainController));
            AbacusCoreView abacusCoreView = mainController.coreView;
            if (abacusCoreView != null) {
                ArrayList arrayList = new ArrayList();
                // Mode 1 contributes both the ebook page and its split pane; modes 2, 3 and 5
                // contribute the exercise, module and search views; every other mode contributes
                // the main view.
                int i = abacusCoreView.webViewMode;
                if (i != 1) {
                    if (i != 2) {
                        if (i != 3) {
                            if (i != 5) {
                                arrayList.add(abacusCoreView.mainView.getWebView());
                            } else {
                                arrayList.add(abacusCoreView.ypView.getSearchView());
                            }
                        } else {
                            arrayList.add(abacusCoreView.moduleView.getWebView());
                        }
                    } else {
                        arrayList.add(abacusCoreView.exerciseView.getWebView());
                    }
                } else {
                    arrayList.add(abacusCoreView.ebookPageView.getWebView());
                    arrayList.add(abacusCoreView.ebookPageView.getSplitPaneWebView());
                }
                ((MainController) abacusCoreView.controller).handler.post(new InactiveNotifier(arrayList));
            }
        }
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }

    @Override
    public void onRestart() {
        MainController mainController;
        super.onRestart();
        AbacusActivityView abacusActivityView = this.activityView;
        if (abacusActivityView != null && (mainController = abacusActivityView.controller) != null) {
            mainController.ready = true;
            mainController.handler.post(new MainAppActiveTask(mainController, true));
            try {
                mainController.configureDisplay();
            } catch (Throwable unused) {
            }
        }
    }

    @Override
    public void onResume() {
        MainController mainController;
        super.onResume();
        AbacusActivityView abacusActivityView = this.activityView;
        if (abacusActivityView != null && (mainController = abacusActivityView.controller) != null) {
            ChatManager chatManager = ChatManager.getInstance();
            chatManager.executor.submit(new ChatConnectTask(chatManager));
            mainController.handler.post(new ViewActiveJob(mainController));
            try {
                mainController.configureDisplay();
            } catch (Throwable unused) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        MainController mainController;
        AbacusActivityView abacusActivityView = this.activityView;
        if (abacusActivityView != null && (mainController = abacusActivityView.controller) != null) {
            bundle.putInt("SAVED_ORIENTATION_LOCK", mainController.barcodeScanner.orientationLock);
        }
    }

    @Override
    public void onStart() {
        MainController mainController;
        super.onStart();
        AbacusActivityView abacusActivityView = this.activityView;
        if (abacusActivityView != null && (mainController = abacusActivityView.controller) != null) {
            try {
                mainController.configureDisplay();
            } catch (Throwable unused) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The listener goes on the outer container and is never removed, so every global layout pass
     * for the life of the activity runs LayoutWatcher.
     */
    public final void watchLayout() {
        RelativeLayout relativeLayout = this.containerLayout;
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWatcher(this, relativeLayout));
    }

    /**
     * The dialog cannot be cancelled, so its button, which finishes the activity, is the only way
     * out. It is used for start-up exceptions and denied permissions.
     */
    public void showError(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.appTitle);
        builder.setMessage(str);
        builder.setPositiveButton(this.yesLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.finish();
            }
        });
        builder.setCancelable(false).create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        resizeLayout(true);
    }

    @Override
    public void onCreate(Bundle bundle) {
        int storagePermission;
        int audioPermission;
        int cameraPermission;
        try {
            super.onCreate(bundle);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            setContentView(R.layout.main);
            this.containerLayout = (RelativeLayout) findViewById(R.id.mainContainer);
            this.mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
            AbacusActivityView abacusActivityView = (AbacusActivityView) getLayoutInflater().inflate(R.layout.abacus_activity_view, null);
            this.activityView = abacusActivityView;
            this.mainLayout.addView(abacusActivityView);
            this.activityView.setStartupUnzipMessage(this.startupMessage);
            this.activityView.setForceMobileLandScapeOnly(this.forceLandscape);
            this.activityView.initView(this, bundle, this.layoutProvider);
            watchLayout();
            // Each orientation reading calls resizeLayout unforced, which does little unless the
            // layout changed.
            OrientationEventListener orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    MainActivity.this.resizeLayout(false);
                }
            };
            this.orientationListener = orientationEventListener;
            // When the sensor cannot report orientation the listener is dropped to null, which
            // onDestroy checks before disabling it.
            if (orientationEventListener.canDetectOrientation()) {
                this.orientationListener.enable();
            } else {
                this.orientationListener = null;
            }
            // A permission that is not requested counts as granted.
            if (this.requestStorage) {
                // Only write storage is checked, but both write and read storage are requested
                // below.
                storagePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            } else {
                storagePermission = PackageManager.PERMISSION_GRANTED;
            }
            if (this.requestAudio) {
                audioPermission = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");
            } else {
                audioPermission = PackageManager.PERMISSION_GRANTED;
            }
            if (this.requestCamera) {
                cameraPermission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
            } else {
                cameraPermission = PackageManager.PERMISSION_GRANTED;
            }
            // Example: with all three flags true, start-up continues only if write storage, audio
            // and camera are all granted; otherwise all four permissions are requested at once.
            if (storagePermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED
                    && cameraPermission == PackageManager.PERMISSION_GRANTED) {
                showWindowDialog();
                return;
            }
            ArrayList<String> arrayList = new ArrayList<>();
            if (this.requestStorage) {
                arrayList.add("android.permission.WRITE_EXTERNAL_STORAGE");
                arrayList.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            if (this.requestAudio) {
                arrayList.add("android.permission.RECORD_AUDIO");
            }
            if (this.requestCamera) {
                arrayList.add("android.permission.CAMERA");
            }
            // Request code 100 is the one onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this.self, arrayList.toArray(new String[0]), 100);
        } catch (Throwable th) {
            // Any failure during creation, including in showWindowDialog, is shown as its text in
            // a dialog that ends the activity.
            showError(th.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        boolean z;
        if (i == 100) {
            int length = iArr.length;
            int i2 = 0;
            while (true) {
                if (i2 < length) {
                    if (iArr[i2] != PackageManager.PERMISSION_GRANTED) {
                        z = false;
                        break;
                    }
                    i2++;
                } else {
                    z = true;
                    break;
                }
            }
            if (z) {
                showWindowDialog();
            } else {
                showError(this.initFailure);
            }
        }
    }
}
