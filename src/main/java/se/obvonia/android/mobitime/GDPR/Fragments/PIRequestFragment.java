/*
 * Offers two actions and hands both to the host PersonalInformationActivity: fetching the event
 * log, and ordering the data to a typed e-mail address. The host answers a log request by calling
 * onEventLogUpdated, which shows the events one per line in the view kept from onCreateView.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;

/**
 * Shows what the server has logged about the user's data, and orders a copy of the data by
 * e-mail.
 */
public class PIRequestFragment extends XFragment {

    public static final String TAG = "PIRequestFragment.tag";

    public interface Callbacks {
        void getEventLog();

        void orderPersonalData(String email);
    }

    private Callbacks listener;
    private TextView events;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        // The host must be a PersonalInformationActivity; it supplies the callbacks that carry out
        // both requests.
        listener = ((PersonalInformationActivity) context).onRequestListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pi_request, container, false);
        PersonalInformationActivity activity = (PersonalInformationActivity) getActivity();
        // Kept so that onEventLogUpdated can fill it; it is set only once the view exists.
        events = view.findViewById(R.id.events);
        final EditText email = view.findViewById(R.id.email);
        email.setHint(activity.language.get(R.string.gdpr_email));
        Button order = view.findViewById(R.id.order);
        order.setText(activity.language.get(R.string.gdpr_order));
        // The address is read at click time and passed on exactly as typed, an empty string
        // included; nothing is checked here.
        order.setOnClickListener(v -> listener.orderPersonalData(email.getText().toString()));
        Button log = view.findViewById(R.id.log);
        log.setText(activity.language.get(R.string.gdpr_log));
        log.setOnClickListener(v -> listener.getEventLog());
        return view;
    }

    public void onEventLogUpdated(String[] logEvents) {
        // Joins the events with newlines, e.g. {"a", "b"} shows as two lines, and an empty array
        // clears the text.
        events.setText(TextUtils.join("\n", logEvents));
    }
}
