/*
 * A base dialog fragment that keeps its title and message in the fragment arguments and builds an
 * AlertDialog from them. Subclasses reuse the protected constructor, the keys and builder(), and
 * add their own buttons.
 */
package se.obvonia.android.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import se.obvonia.android.mobitime.R;

/**
 * A message with an OK button.
 */
public class SimpleMessageDialogFragment extends DialogFragment {

    protected static final String KEY_TITLE = "title", KEY_MESSAGE = "message";

    public SimpleMessageDialogFragment() {
    }

    public SimpleMessageDialogFragment(String message) {
        // With a null title the builder is given no title text.
        this(null, message);
    }

    protected SimpleMessageDialogFragment(String title, String message) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        setArguments(args);
    }

    /** A dialog builder with the title and message. */
    protected AlertDialog.Builder builder() {
        // The arguments are read each time builder() is called, so subclasses that add keys to the
        // same Bundle see them too.
        return new AlertDialog.Builder(requireActivity(), R.style.Dialog_Theme)
                .setTitle(requireArguments().getString(KEY_TITLE))
                .setMessage(requireArguments().getString(KEY_MESSAGE));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The single button has no listener, so pressing it only dismisses the dialog.
        return builder().setPositiveButton(R.string.tr_0_0, null).create();
    }
}
