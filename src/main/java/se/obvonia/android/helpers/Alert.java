/*
 * Static helpers that build, show and return an AlertDialog in the app's dialog theme, with an OK
 * button and an optional cancel button.
 */
package se.obvonia.android.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import se.obvonia.android.mobitime.R;

/**
 * Simple alert dialogs.
 */
public class Alert {

    /** Shows a message with an OK button. */
    public static AlertDialog show(Activity activity, String message) {
        return show(activity, null, message, null, null);
    }

    /**
     * Shows a title and message. ok and cancel get their buttons; a null listener leaves its
     * button out, except OK, which then just closes the dialog.
     */
    public static AlertDialog show(Activity activity, String title, String message,
                                   DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Dialog_Theme);
        builder.setTitle(title);
        builder.setMessage(message);
        // The positive button is always present; without a listener, it just dismisses the dialog.
        builder.setPositiveButton(R.string.tr_0_0, ok != null ? ok : (dialog, which) -> dialog.dismiss());
        if (cancel != null) {
            // The cancel button, labelled with the string tr_0_5, is added only when a listener is
            // given.
            builder.setNegativeButton(R.string.tr_0_5, cancel);
        }
        AlertDialog dialog = builder.create();
        // The dialog is already showing when it is returned, so callers keep the reference only to
        // dismiss it later.
        dialog.show();
        return dialog;
    }
}
