/*
 * Loading dialog using the custom loading theme that cannot be cancelled. Its layout is set in
 * onCreate, which runs on the first show and not in the constructor.
 */
package app.host.callback;

import abacus.com.hk.androidebook.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CustomLoadingDialogTheme);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commom_loading_layout);

        // Back key and outside touches do not close it, so only a dismiss call does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView message = (TextView) findViewById(R.id.tv_load);
    }

}
