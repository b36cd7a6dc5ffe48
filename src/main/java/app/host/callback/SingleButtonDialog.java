/*
 * One-button modal dialog. The constructor inflates the alert layout, keeps its title, message,
 * name, icon and button in public fields, and labels the button with buttonText. It turns off
 * closing by the back key or an outside touch, so only dismiss closes it.
 */
package app.host.callback;

import abacus.com.hk.androidebook.R;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hk.com.torvoria.android.lib.view.CircularImageView;

public class SingleButtonDialog extends Dialog {

    public Button yesButton;

    public CircularImageView iconView;
    public TextView nameView;
    public TextView titleView;
    public TextView messageView;

    public SingleButtonDialog(Context context, String buttonText) {
        super(context, R.style.RcDialog);

        // getContext gives the dialog's context carrying the RcDialog theme, which the inflated
        // views pick up.
        final Context dialogContext = getContext();
        LayoutInflater inflater = LayoutInflater.from(dialogContext);

        // Inflated with no parent; setContentView below attaches it as the dialog's content.
        View dialogView = inflater.inflate(R.layout.alert_dialog, null);

        titleView = (TextView) dialogView.findViewById(R.id.title_bar);
        messageView = (TextView) dialogView.findViewById(R.id.text_dialog);
        yesButton = (Button) dialogView.findViewById(R.id.yes_dialog_button);
        iconView = (CircularImageView) dialogView.findViewById(R.id.iv);
        nameView = (TextView) dialogView.findViewById(R.id.name_dialog);

        yesButton.setText(buttonText);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);
    }

}
