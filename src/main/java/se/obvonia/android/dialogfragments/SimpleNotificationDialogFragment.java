package se.obvonia.android.dialogfragments;

import androidx.fragment.app.DialogFragment;

/**
 * A notification dialog whose acceptance its activity is told of, by request code.
 */
public class SimpleNotificationDialogFragment extends DialogFragment {

    public interface IOnNotificationAccept {
        void onAccept(int request);
    }
}
