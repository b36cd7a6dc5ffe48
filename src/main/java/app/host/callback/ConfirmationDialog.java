/*
 * Two-button modal dialog. The constructor inflates the confirmation layout and keeps the title,
 * message, name, icon and both buttons in public fields. It labels the buttons and turns off
 * closing by the back key or by an outside touch. The public fields expose these views so text and
 * click listeners can be set after construction.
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

public class ConfirmationDialog extends Dialog {

    public Button cancelButton;
    public Button yesButton;

    public CircularImageView iconView;
    public TextView nameView;
    public TextView titleView;
    public TextView messageView;

    public ConfirmationDialog(Context context, String yesLabel, String noLabel) {
        super(context, R.style.RcDialog);

        // Inflating from getContext rather than the passed context gives the views the RcDialog
        // theme.
        final Context dialogContext = getContext();
        final LayoutInflater inflaterService = LayoutInflater.from(dialogContext);

        // Inflated with no parent; setContentView at the end attaches it as the dialog's content.
        View dialogView = inflaterService.inflate(R.layout.confirmation_dialog, null);

        titleView = (TextView) dialogView.findViewById(R.id.title_bar);
        messageView = (TextView) dialogView.findViewById(R.id.text_dialog);
        cancelButton = (Button) dialogView.findViewById(R.id.cancel_dialog_button);
        iconView = (CircularImageView) dialogView.findViewById(R.id.iv);
        yesButton = (Button) dialogView.findViewById(R.id.yes_dialog_button);
        nameView = (TextView) dialogView.findViewById(R.id.name_dialog);

        // yesLabel goes on the yes button and noLabel on the cancel button.
        yesButton.setText(yesLabel);
        cancelButton.setText(noLabel);

        // Neither back key nor outside touch closes it, so it closes only through dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);
    }

}
