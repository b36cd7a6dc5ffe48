/*
 * Holds the state of a QR reader screen: a scanning ID, a reading flag, a mode number, two result
 * listeners and a close button. setCloseButtonActionHandler attaches a click listener to that
 * button. When clicked, the listener first reports an empty result and then runs the given
 * dismissal action. In mode 1 the result goes to the single-scan callback, and in other modes it
 * goes to the response listener together with scanningID. closeButton and the listener for the
 * active mode must be assigned before the button is used.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.host.callback.LoadingDialog;
import app.bridge.command.ResponseListener;
import app.bridge.command.TextCodec;

/**
 * This is the control view of the QR reader.
 *
 */

public class AbacusQRControlView extends RelativeLayout {

	// ===========================================================
	// Fields
	// ===========================================================
	public LoadingDialog scanDialog;
	/**
	 * Passed as the first argument of onResponse when the close button is pressed in any mode
	 * other than 1. It stays "0" unless setScanningID is called.
	 */
	public String scanningID = "0";
	public boolean isReading = false;

    public ImageButtonEx closeButton = null;
	public ResponseListener callBackHandler;
	public ScanQRCallback scanQRCallBackSingleHandler;
    /**
     * Starts at 2, so a close press reports to callBackHandler until setCurrentMode(1) is called.
     */
    public int currentMode = 2;

	// ===========================================================
	// Constructors
	// ===========================================================
	public AbacusQRControlView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

    public void dismissDialog() {
        if(null != scanDialog){
            scanDialog.dismiss();
        }
    }

	public ResponseListener getCallBackHandler() {
		return callBackHandler;
	}

	public ImageButtonEx getCloseButton() {
        return closeButton;
    }

    public int getCurrentMode() {
		return currentMode;
	}

	public boolean getIsReading() { return isReading; }

	public ScanQRCallback getScanQRCallBackSingleHandler() {
		return scanQRCallBackSingleHandler;
	}

	public String getScanningID() { return scanningID; }

	public void setCallBackHandler(ResponseListener callBackScanHandler) {
		this.callBackHandler = callBackScanHandler;
	}

	/**
	 * closeButton must already be assigned, because a null button throws NullPointerException
	 * here. Each call replaces any listener set earlier, so only the latest handler runs.
	 */
	public void setCloseButtonActionHandler(final CloseButtonActionHandler handler){
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null handler the click does nothing, and no result is reported either.
				if (null != handler) {
					// Mode 1 reports to the single scan handler, other modes to the callback handler.
					if(currentMode == 1){
						scanQRCallBackSingleHandler.onSuccess("");
					} else {
						// Other modes need callBackHandler to be set.
						callBackHandler.onResponse(scanningID, "", TextCodec.encodeString("true"));
					}
					// The dismissal action always runs after the result has been reported, never
					// before.
					handler.runOnReaderDismissed();
				}
			}
		});
	}

    public void setCloseButtonVisible(boolean visible) {
        // INVISIBLE hides the button but keeps its space in the layout, so nearby views do not
        // shift.
        int flag = visible ? View.VISIBLE : View.INVISIBLE;
        closeButton.setVisibility(flag);
    }

	public void setCurrentMode(int mode) {
		this.currentMode = mode;
	}

	public void setReading(boolean isReading) {
		this.isReading = isReading;
	}

	public void setScanQRCodeCallBackSingleHandler(ScanQRCallback scanQRCodeCallBackSingleHandler) {
		this.scanQRCallBackSingleHandler = scanQRCodeCallBackSingleHandler;
	}

	public void setScanningID(String scanningID) {
        this.scanningID = scanningID;
	}

    // ===========================================================
	// Interfaces
	// ===========================================================
	public interface ScanQRCallback{
		void onSuccess(String text);
	}

	public interface ScanResultListener{
		public void onSuccess(String url);
		public void onError(String message);
	}

	public interface CloseButtonActionHandler{
		// Callback interface for action of the ImageButton close.
		void runOnReaderDismissed();
	}
}
