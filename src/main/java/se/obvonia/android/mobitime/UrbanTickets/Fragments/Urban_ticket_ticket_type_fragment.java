/*
 * Area picker of the urban ticket page; it reads the area names under "areas" and passes the
 * chosen index, or -1, to the host.
 */
package se.obvonia.android.mobitime.UrbanTickets.Fragments;

import android.content.Context;

/**
 * Picks one of the "areas" of its arguments; the chosen index, or -1 for cancel, goes to the host.
 */
public class Urban_ticket_ticket_type_fragment extends UrbanTicketChoiceFragment {

    public interface IOnAreaSelected {
        void onAreaSelected(int index);
    }

    private IOnAreaSelected listener;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        // The host activity must implement IOnAreaSelected, or this cast throws.
        listener = (IOnAreaSelected) context;
    }

    @Override
    protected String itemsKey() {
        // The arguments must hold the area names under this key.
        return "areas";
    }

    @Override
    protected void onChosen(int index) {
        listener.onAreaSelected(index);
    }
}
