/*
 * Ticket picker of the urban ticket page; its listener interface turns the generic item callback
 * into a ticket index for the host.
 */
package se.obvonia.android.mobitime.UrbanTickets.Fragments;

import se.obvonia.android.mobitime.payment.Fragments.TicketTypeFragment;

/**
 * The ticket picker of the urban ticket page: the ticket types of an area with their short
 * information and price; the chosen index, or -1 for cancel, goes to the host.
 */
public class Urban_ticket_category_fragment extends TicketTypeFragment {

    public interface IOnTicketSelected extends TicketTypeFragment.IOnItemSelected {
        void onTicketSelected(int index);

        @Override
        default void onItemSelected(int requestId, int itemIndex) {
            onTicketSelected(itemIndex);
        }
    }
}
