/*
 * Extends the message dialog with two labelled answers. The constructor adds the labels and a
 * request code to the arguments Bundle that the superclass created. Both buttons share one
 * listener, which reports the pressed button to an activity that implements IOnQuestionAnwered.
 */
package se.obvonia.android.dialogfragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * A question with two answers. Its activity is told the answer (DialogInterface.BUTTON_POSITIVE
 * or BUTTON_NEGATIVE) by request code; back does not cancel it.
 */
public class SimpleMessageDialogFragmentWithQ extends SimpleMessageDialogFragment {

    public interface IOnQuestionAnwered {
        void onQuestionAnwered(int request, byte button, Intent extras);
    }

    private static final String KEY_POSITIVE = "positive", KEY_NEGATIVE = "negative", KEY_REQUEST = "request";

    public SimpleMessageDialogFragmentWithQ() {
    }

    public SimpleMessageDialogFragmentWithQ(String title, String message, String positive, String negative, int request) {
        super(title, message);
        // requireArguments works here because the super constructor has already called
        // setArguments; the extra keys go into that same Bundle.
        requireArguments().putString(KEY_POSITIVE, positive);
        requireArguments().putString(KEY_NEGATIVE, negative);
        requireArguments().putInt(KEY_REQUEST, request);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // which is DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2), and both keep
        // their value through the byte cast. The extras Intent is always null. Without a listening
        // activity, a press only dismisses the dialog.
        DialogInterface.OnClickListener answer = (dialog, which) -> {
            if (getActivity() instanceof IOnQuestionAnwered) {
                ((IOnQuestionAnwered) getActivity()).onQuestionAnwered(requireArguments().getInt(KEY_REQUEST), (byte) which, null);
            }
        };
        return builder()
                .setPositiveButton(requireArguments().getString(KEY_POSITIVE), answer)
                .setNegativeButton(requireArguments().getString(KEY_NEGATIVE), answer)
                .create();
    }
}
