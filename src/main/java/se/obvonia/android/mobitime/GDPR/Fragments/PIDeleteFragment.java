/*
 * Shows an explanation and a delete button, with texts from the activity's language table. A click
 * only asks the hosting PersonalInformationActivity to show its delete dialog. The activity later
 * disables or re-enables the button through onDelete and onDeleteFailed.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;

/**
 * Deletes the user's personal data, after a confirmation.
 */
public class PIDeleteFragment extends XFragment {

    public static final String TAG = "PIDeleteFragment.tag";

    public interface Callbacks {
        void onShowDeleteDialog();
    }

    private Callbacks listener;
    private Button delete;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        // The host must be a PersonalInformationActivity; any other host fails with a
        // ClassCastException at attach.
        listener = ((PersonalInformationActivity) context).onRequestListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pi_delete, container, false);
        PersonalInformationActivity activity = (PersonalInformationActivity) getActivity();
        ((TextView) view.findViewById(R.id.text)).setText(activity.language.get(R.string.tr_16_864));
        delete = view.findViewById(R.id.delete);
        delete.setText(activity.language.get(R.string.tr_16_861));
        // The fragment deletes nothing itself; confirming and sending the request is left to the
        // host.
        delete.setOnClickListener(v -> listener.onShowDeleteDialog());
        return view;
    }

    /** The deletion has started. */
    public void onDelete() {
        // Keeps the button from being pressed again while the deletion runs.
        delete.setEnabled(false);
    }

    public void onDeleteFailed() {
        // Turns the button back on so the user can try again after a failure.
        delete.setEnabled(true);
    }
}
