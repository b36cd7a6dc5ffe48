/*
 * Overlay that shows one page in a WebView with optional save and close buttons. Its WebView,
 * buttons and controller are assigned from outside after inflation. openFile records a URL and
 * loads it, and updateLayout sizes the WebView from the controller's layout metrics and the
 * current mode.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.host.AppHost;
import app.bridge.MainController;
import app.bridge.command.LayoutMetrics;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AbacusMediaView extends RelativeLayout {
    public static final int defaultState = 0;
    public WebView webView = null;
    public ImageButtonEx saveButton = null;
    public ImageButtonEx closeButton = null;
    public String viewingFilePath = "";
    public AppHost controller = null;
    /**
     * Set by every page load and only stored here.
     */
    public boolean stayOpen = false;

    public AbacusMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads without touching viewingFilePath; use openFile when the path should be recorded too.
     */
    public void loadPage(String filePath, boolean stayOpen) {
        this.stayOpen = stayOpen;
        getWebView().loadUrl(filePath);
    }

    /**
     * Shows a file (a file or http URL) in the media view; it becomes the viewing file.
     */
    public void openFile(String fileUrl, boolean stayOpen) {
        setViewingFilePath(fileUrl);
        loadPage(fileUrl, stayOpen);
    }

    public void updateLayout() {
        LayoutMetrics transform;
        if (controller != null) {
            // A non-null controller must be a MainController or the cast fails; with no
            // controller, default LayoutMetrics are used.
            transform = ((MainController) controller).getLayoutMetrics();
        } else {
            transform = new LayoutMetrics();
        }
        int h = 0;
        // Mode 2 gives 38 times scale and mode 3 gives 93 times scale, rounded half up: with scale
        // 1.5 these are 57 and 140 (from 139.5). Any other mode, including the default 1, uses the
        // full height.
        switch (mode) {
            case 2:
                h = new BigDecimal(38.0f * transform.scale).setScale(0, RoundingMode.HALF_UP).intValue();
                break;
            case 3:
                h = new BigDecimal(93.0f * transform.scale).setScale(0, RoundingMode.HALF_UP).intValue();
                break;
            default:
                h = transform.height;
                break;
        }
        // The WebView must already have RelativeLayout params, which it gets as a child of this
        // layout; the width always comes from the metrics.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getWebView().getLayoutParams();
        params.width = transform.width;
        // One pixel is taken off whatever height was chosen, so mode 3 at scale 1.5 ends at 139.
        params.height = h - 1;
        getWebView().setLayoutParams(params);
    }

    public String getViewingFilePath() {
        return viewingFilePath;
    }

    public WebView getWebView() {
        return this.webView;
    }

    /**
     * true gives a transparent colour with zero drawable alpha; false gives opaque white with
     * alpha 0xFF.
     */
    public void setTransparentView(boolean value) {
        int color = Color.WHITE;
        int alpha = 0xFF;
        if (value) {
            color = Color.TRANSPARENT;
            alpha = 0;
        }
        webView.setBackgroundColor(color);
        if (webView.getBackground() != null) {
            webView.getBackground().setAlpha(alpha);
        }
    }

    public void setCloseButtonActionHandler(final ActionHandler handler) {
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The handler is checked at click time, so a null handler leaves a button that
                // does nothing.
                if (handler != null)
                    handler.onAction();
            }
        });
    }

    public void setCloseButtonVisible(boolean value) {
        int visiblility = View.INVISIBLE;
        if (value) {
            visiblility = View.VISIBLE;
        }
        closeButton.setVisibility(visiblility);
    }

    public int mode = 1;

    public void setMode(int value) {
        mode = value;
    }

    public void setSaveButtonActionHandler(final ActionHandler handler) {
        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (handler != null)
                    handler.onAction();
            }
        });
    }

    public void setSaveButtonVisible(boolean value) {
        int visiblility = View.INVISIBLE;
        if (value) {
            visiblility = View.VISIBLE;
        }
        saveButton.setVisibility(visiblility);
    }

    public void setViewingFilePath(String filePath) {
        viewingFilePath = filePath;
    }

    // Actions and their Handlers
    public interface ActionHandler {
        void onAction();
    }

}
