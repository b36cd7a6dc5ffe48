/*
 * Wraps a scroll view and a web view that are found by id inside this layout. setup must run
 * first, because it looks up both views, configures the web view and records the host. It also
 * installs clients that leave alerts and URL loading to the web view's defaults, and a touch
 * listener that records the latest touch position. runJavascript and updateLayout use the views
 * setup found, so calling either earlier throws NullPointerException. updateLayout sizes both
 * views from the host's layout metrics, or from a default LayoutMetrics when no host is set.
 */
package hk.com.torvoria.android.lib.view;

import abacus.com.hk.androidebook.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.host.ViewHost;
import app.bridge.MainController;
import app.bridge.command.LayoutMetrics;

/**
 * This is the view for displaying a HTML content.
 *
 */

public class AbacusWebView extends RelativeLayout {

	// ===========================================================
	// Fields
	// ===========================================================
	public ScrollView scrollView = null;

	/**
	 * updateLayout casts this to MainController whenever it is non-null, so any other ViewHost
	 * throws ClassCastException there.
	 */
	public ViewHost layoutSource = null;
	/**
	 * touchX and touchY stay at -1 until the first touch reaches the web view. After that they
	 * hold the latest event position in the web view's own coordinates, cut down to whole pixels.
	 */
	public int touchX = -1;
	public int touchY = -1;
	public WebView webView = null;

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public ScrollView getScrollView() {
		return scrollView;
	}

	public int getTouchX(){
		return touchX;
	}
	public int getTouchY(){
		return touchY;
	}

	public WebView getWebView() {
		return webView;
	}
	// ===========================================================
	// Constructors
	// ===========================================================
	public AbacusWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}


	// ===========================================================
	// Methods
	// ===========================================================

    public void runJavascript(String javascript) {
        // The null callback discards the script's result. As with any WebView call, this should
        // run on the thread that owns the view.
        webView.evaluateJavascript(javascript, null);
    }

    @SuppressLint({"ClickableViewAccessibility", "ClickableViewAccessibility"})
    public void setup(Context context, ViewHost layoutSource, boolean transparent) {
        this.layoutSource = layoutSource;

        // findViewById searches only this layout's children, so the layout holding R.id.scrollView
        // and R.id.webView must already be inflated.
        scrollView = findViewById(R.id.scrollView);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.setAnimationCacheEnabled(false);
        webView.setAlwaysDrawnWithCacheEnabled(false);
        webView.setDrawingCacheEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportMultipleWindows(false);
        // The view starts with zero-sized bounds until the next layout pass places it.
        webView.layout(0, 0, 0, 0);

        webView.getSettings().setUseWideViewPort(false);

        if(transparent){
            // A transparent colour alone can still leave a background drawable visible, so its alpha is
            // cleared as well.
            webView.setBackgroundColor(Color.TRANSPARENT);
            if(webView.getBackground() != null) {
                // Only the alpha of the existing background drawable is changed, and only when a
                // drawable is present.
                webView.getBackground().setAlpha(0);
            }
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning false leaves the alert to the web view's default handling.
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view load every URL itself instead of handing it
                // elsewhere.
                return false;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int)event.getX();
                touchY = (int)event.getY();
                // Returning false does not consume the event, so the web view still scrolls and
                // receives clicks normally.
                return false;
            }
        });
    }

    public void updateLayout() {
        // Without layoutSource, a default LayoutMetrics supplies the sizes.
        LayoutMetrics metrics = (null != layoutSource) ? ((MainController)layoutSource).getLayoutMetrics() : new LayoutMetrics();

        // The cast assumes the web view's parent supplies RelativeLayout.LayoutParams; any other
        // params type throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
        layoutParams.width = metrics.width;
        // The web view is kept one pixel shorter than metrics.height, for example 1920 becomes 1919.
        layoutParams.height = metrics.height - 1;
        // setLayoutParams requests a new layout, so the changed size takes effect on the next
        // pass.
        webView.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
        layoutParams.width = metrics.width;
        // A positive keyboard height is taken off the scroll view height: height 1920 and a
        // keyboard of 100 give 1820. Zero or negative leaves the full height.
        layoutParams.height = (metrics.keyboardHeight > 0) ? (metrics.height - metrics.keyboardHeight) : metrics.height;
        scrollView.setLayoutParams(layoutParams);
    }

}
