/*
 * Reads the host's gdprResourceAgreement and shows every document as its title, a blank line and
 * its text, one after another.
 */
package se.obvonia.android.mobitime.GDPR.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.GDPR.Activities.PersonalInformationActivity;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;

/**
 * Shows the documents the user agrees to.
 */
public class PIPolicyFragment extends XFragment {

    public static final String TAG = "PIPolicyFragment.tag";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pi_policy, container, false);
        StringBuilder text = new StringBuilder();
        for (ResourceAgreement agreement : ((PersonalInformationActivity) getActivity()).gdprResourceAgreement.getAgreements()) {
            // Each document is followed by a blank line, e.g. documents A and B give "A title\n\nA
            // text\n\nB title\n\nB text\n\n".
            text.append(agreement.title).append("\n\n").append(agreement.text).append("\n\n");
        }
        ((TextView) view.findViewById(R.id.text)).setText(text.toString().trim());
        return view;
    }
}
