/*
 * Extends ImageButton so that every setImageResource call records the resource ID before applying
 * it. Callers can then read back which image resource was last set. The value is -1 until that
 * method is first called.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.ImageButton;

/**
 * An image button which keeps track of its image resource.
 *
 */

public class ImageButtonEx extends ImageButton {

	// ===========================================================
	// Fields
	// ===========================================================
	public int imageResource = -1;

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	public Integer getImageResource(){
		// The int is boxed into an Integer. -1 means setImageResource has not yet been called.
		return imageResource;
	}
    @Override
    public void setImageResource(int resId) {
        // The ID is recorded before the image is applied, so the two never disagree after the call
        // returns.
        imageResource = resId;
        super.setImageResource(resId);
    }

    //===========================================================
    // Constructors
    //===========================================================
	public ImageButtonEx(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

}
