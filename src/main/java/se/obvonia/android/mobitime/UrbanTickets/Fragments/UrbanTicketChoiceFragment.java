/*
 * Base of the urban ticket pickers: it shows the region's name and a single-choice list of the
 * names found in the arguments. A subclass names the argument key and decides where the chosen
 * index goes.
 */
package se.obvonia.android.mobitime.UrbanTickets.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Picks one of the names its arguments give under itemsKey(), the one at "index" checked first;
 * the chosen index, or -1 for cancel, goes to onChosen.
 */
abstract class UrbanTicketChoiceFragment extends XFragment {

    /**
     * The arguments must hold a string array under this key; it fills the list.
     */
    protected abstract String itemsKey();

    /**
     * Gets the tapped list position, or -1 from the cancel button.
     */
    protected abstract void onChosen(int index);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.urban_ticket_selection_layout, container, false);
        ((TextView) view.findViewById(R.id.tvRegionHeadline)).setText(((Region) getArguments().getSerializable("key_region")).name);
        ListView list = view.findViewById(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, getArguments().getStringArray(itemsKey())));
        // With no "index" argument Bundle.getInt gives 0, so the first name is checked.
        list.setItemChecked(getArguments().getInt("index"), true);
        // The position is the index into the argument array, because the adapter shows that array
        // unchanged.
        list.setOnItemClickListener((parent, v, position, id) -> onChosen(position));
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> onChosen(-1));
        return view;
    }
}
