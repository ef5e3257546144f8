package se.obvonia.android.mobitime.UrbanTickets.Fragments;

import android.content.Context;

/**
 * Picks one of the "tickets" of its arguments; the chosen index, or -1 for cancel, goes to the host.
 */
public class Urban_ticket_category_fragment extends UrbanTicketChoiceFragment {

    public interface IOnTicketSelected {
        void onTicketSelected(int index);
    }

    private IOnTicketSelected listener;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        listener = (IOnTicketSelected) context;
    }

    @Override
    protected String itemsKey() {
        return "tickets";
    }

    @Override
    protected void onChosen(int index) {
        listener.onTicketSelected(index);
    }
}
