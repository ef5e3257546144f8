/*
 * A one-button dialog whose press is reported to the activity through IOnNotificationAccept, with
 * the stored request code. Title, message, button label and request code all live in the fragment
 * arguments, and onCreateDialog reads them back.
 */
package se.obvonia.android.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import se.obvonia.android.mobitime.R;

/**
 * A notification dialog whose acceptance its activity is told of, by request code. It has only
 * the one button (OK unless named), so it is not cancelled by back.
 */
public class SimpleNotificationDialogFragment extends DialogFragment {

    public interface IOnNotificationAccept {
        void onAccept(int request);
    }

    private static final String KEY_TITLE = "title", KEY_MESSAGE = "message", KEY_BUTTON = "button", KEY_REQUEST = "request";

    public SimpleNotificationDialogFragment() {
    }

    public SimpleNotificationDialogFragment(String title, String message, int request) {
        // A null button label makes onCreateDialog fall back to the string resource tr_0_0.
        this(title, message, null, request);
    }

    public SimpleNotificationDialogFragment(String title, String message, String button, int request) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_BUTTON, button);
        args.putInt(KEY_REQUEST, request);
        setArguments(args);
        // Not cancelable, so back does not close the dialog and the button is the only way to
        // leave it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        // The label is read once; null selects the default text below.
        String button = args.getString(KEY_BUTTON);
        return new AlertDialog.Builder(requireActivity(), R.style.Dialog_Theme)
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(args.getString(KEY_MESSAGE))
                .setPositiveButton(button != null ? button : getString(R.string.tr_0_0), (dialog, which) -> {
                    // The request code comes from the args captured when the dialog was built. If
                    // the activity does not implement the interface, the press only dismisses the
                    // dialog.
                    if (getActivity() instanceof IOnNotificationAccept) {
                        ((IOnNotificationAccept) getActivity()).onAccept(args.getInt(KEY_REQUEST));
                    }
                })
                .create();
    }
}
