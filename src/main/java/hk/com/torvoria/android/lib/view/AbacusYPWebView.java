/*
 * Places a search web view and a page web view according to a dimension map supplied from outside.
 * setDimension parses the map into the shared Dimensions object and posts layoutViews to the host
 * handler. layoutViews divides the screen metrics by the scale, resolves each size as either a
 * percentage or a plain number, and multiplies back by the scale to get pixels. It pins the search
 * view to the top or bottom edge and to the left or right edge. The page view gets the remaining
 * height when more than 10 pixels are left. Finally, scale scripts for both views are posted to
 * the handler.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.host.ViewHost;
import app.bridge.MainController;
import app.bridge.command.LayoutMetrics;

import java.util.Map;

/**
 * A view to handle the search view and the page view.
 *
 */

public class AbacusYPWebView extends RelativeLayout {

	// ===========================================================
	// Fields
	// ===========================================================
	public WebView searchView = null;
	public WebView pageView = null;
	/**
	 * Both methods cast host to MainController to reach its handler, so host must be set to a
	 * MainController before either is called.
	 */
	public ViewHost host = null;
	/**
	 * Defaults: full width, height 69, anchored top-left. A value of -1 in bottom or right means
	 * that edge is not used.
	 */
	public Dimensions dimensions = new Dimensions();

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public WebView getPageView() { return pageView; }

	public WebView getSearchView() { return searchView; }

	//===========================================================
    // Constructors
    //===========================================================
	public AbacusYPWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

    //===========================================================
    // Methods
    //===========================================================
    public void setDimension(Map<String, Object> dimensionMap) {
        // Each of the six keys must be present, because a missing key gives null and toString then
        // throws NullPointerException. The four offsets must parse as integers, or
        // NumberFormatException is thrown. The layout itself is posted to the host handler rather
        // than run here.
        this.dimensions.width = dimensionMap.get("width").toString();
        this.dimensions.height = dimensionMap.get("height").toString();
        this.dimensions.top = Integer.valueOf(dimensionMap.get("top").toString());
        this.dimensions.bottom = Integer.valueOf(dimensionMap.get("bottom").toString());
        this.dimensions.left = Integer.valueOf(dimensionMap.get("left").toString());
        this.dimensions.right = Integer.valueOf(dimensionMap.get("right").toString());

        ((MainController)host).handler.post(new Runnable() {
            @Override
            public void run() {
                layoutViews();
            }
        });
    }

    public void layoutViews() {
        LayoutMetrics metrics = (null != host) ? ((MainController)host).getLayoutMetrics() : new LayoutMetrics();

        // Sizes are worked out in unscaled units; for example, a width of 1080 at scale 2.0 gives
        // 540.
        int width = (int)(metrics.width / metrics.scale);
        int maxHeight = (int)(metrics.height / metrics.scale);

        int rw;
        if(dimensions.width.endsWith("%")) {
            int percent = Integer.valueOf(dimensions.width.substring(0, dimensions.width.length() - 1));
            // Example: "50%" of 540 gives 270. The integer division drops any fraction.
            rw = (width * percent) / 100;
        } else {
            // A value without "%" is taken as unscaled units; a non-numeric value throws
            // NumberFormatException.
            rw = Integer.valueOf(dimensions.width);
        }
        int rh;
        if(dimensions.height.endsWith("%")) {
            int percent = Integer.valueOf(dimensions.height.substring(0, dimensions.height.length() - 1));
            rh = (maxHeight * percent) / 100;
        } else {
            rh = Integer.valueOf(dimensions.height);
        }
        // Back to pixels: 270 at scale 2.0 gives w = 540.
        int w = (int)(rw * metrics.scale);
        int h = (int)(rh * metrics.scale);
        // Example: the default height "69" at scale 2.0 gives h = 138. With a metrics height of
        // 1920, ph is 1782.
        int ph = metrics.height - h;
        // When 10 pixels or fewer remain, the page view's params are left exactly as they were.
        boolean showPage = ph > 10;
        if (!showPage) {
            ph = 0;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // A bottom of 0 or more measures from the bottom edge: 1920 - 138 - 0 gives a topMargin of
        // 1782. A negative bottom uses top * scale instead.
        layoutParams.topMargin = (int)((dimensions.bottom >= 0) ? (metrics.height - h - (dimensions.bottom * metrics.scale)) : (dimensions.top * metrics.scale));
        // right takes priority over left. Only when right is negative, as it is by default, does
        // left alignment apply.
        if (dimensions.right >= 0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.rightMargin = (int)(dimensions.right * metrics.scale);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.leftMargin = (int)(dimensions.left * metrics.scale);
        }
        searchView.setLayoutParams(layoutParams);

        if (showPage) {
            // Only the width and height change, so the page view keeps the rules it already has.
            layoutParams = (RelativeLayout.LayoutParams) pageView.getLayoutParams();
            layoutParams.width = w;
            layoutParams.height = ph;
            pageView.setLayoutParams(layoutParams);
        }

        ((MainController)host).handler.post(new Runnable() {
            // These scripts run on a later turn of the handler, after the new layout params have
            // been applied.
            @Override
            public void run() {
                ((MainController)host).evaluateScaleScript(searchView);
                ((MainController)host).evaluateScaleScript(pageView);
            }
        });
    }
    // ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	public class Dimensions{
		/**
		 * width and height are either "N%" of the unscaled screen size or a plain integer in
		 * unscaled units.
		 */
		public String width = "100%";
		public String height = "69";
		public int top = 0;
		public int bottom = -1;
		public int left = 0;
		public int right = -1;
	}

}
