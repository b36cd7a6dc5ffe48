/*
 * Touch listener for the media view that reads the event coordinates and always returns false, so
 * the touch is never consumed and goes on to the view.
 */
package app.host.callback;

import android.view.MotionEvent;
import android.view.View;

import hk.com.torvoria.android.lib.view.AbacusMediaView;

public class MediaTouchListener implements View.OnTouchListener {

    public final AbacusMediaView mediaView;

    public MediaTouchListener(AbacusMediaView abacusMediaView) {
        this.mediaView = abacusMediaView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getX();
        event.getY();
        return false;
    }

}
