/*
 * Builds its text from the host activity's state. When the user still has to agree, or has to
 * agree again to updated documents, it lists the titles of the activity's resourceAgreements and
 * shows an agree button that calls back to the host. Three more buttons navigate, through the
 * host's navigation listener, to the policy, request and delete screens by their fragment tags.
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
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;

/**
 * The first personal-data screen: the documents to agree to, when the user must agree, and the
 * way to the other screens.
 */
public class PIFormFragment extends XFragment {

    public static final String TAG = "PIFormFragment.tag";

    public interface Callbacks {
        void onAgreeToResources();
    }

    private Callbacks listener;
    private XFragmentNavigation navigation;

    /**
     * Empty arguments under this fragment's tag, for a navigation listener to open the form.
     */
    public static Payload getPayload() {
        return new Payload(TAG, new Bundle());
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        PersonalInformationActivity activity = (PersonalInformationActivity) context;
        // Both listeners come from the host, which must be a PersonalInformationActivity.
        listener = activity.onRequestListener(this);
        navigation = activity.onRequestNavigationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pi_form, container, false);
        PersonalInformationActivity activity = (PersonalInformationActivity) getActivity();
        // Only these two states show the agree button and the document list; any other state shows
        // the introduction alone.
        boolean mustAgree = activity.state == PersonalInformationActivity.PI_STATE.KNOWN_NO_AGREEMENT
                || activity.state == PersonalInformationActivity.PI_STATE.KNOWN_UPDATE_AGREEMENT;

        // The heading is chosen by the same flag that decides whether the list follows.
        StringBuilder text = new StringBuilder(activity.language.get(mustAgree ? R.string.gdpr_agree_text : R.string.gdpr_intro));
        if (mustAgree) {
            for (ResourceAgreement agreement : activity.resourceAgreements) {
                // Each title goes on its own bullet line, e.g. two agreements give the heading
                // followed by two bullet lines.
                text.append("\n\u2022 ").append(agreement.title);
            }
        }
        ((TextView) view.findViewById(R.id.text)).setText(text);

        Button agree = view.findViewById(R.id.agree);
        agree.setText(activity.language.get(R.string.gdpr_agree));
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        agree.setVisibility(mustAgree ? View.VISIBLE : View.GONE);
        agree.setOnClickListener(v -> listener.onAgreeToResources());
        link(view, R.id.policy, R.string.gdpr_policy, PIPolicyFragment.TAG);
        link(view, R.id.request, R.string.gdpr_request, PIRequestFragment.TAG);
        link(view, R.id.delete, R.string.gdpr_delete, PIDeleteFragment.TAG);
        return view;
    }

    /**
     * Wires one navigation button: a label from the language table, and a click that opens the
     * fragment with the given tag and empty arguments.
     */
    private void link(View view, int id, int text, final String tag) {
        Button button = view.findViewById(id);
        button.setText(((PersonalInformationActivity) getActivity()).language.get(text));
        button.setOnClickListener(v -> navigation.onNavigate(new Payload(tag, new Bundle()), true));
    }
}
