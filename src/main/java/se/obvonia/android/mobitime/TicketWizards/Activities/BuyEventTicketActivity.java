/*
 * Shows the event ticket screen's fragment and acts on its requests. Each pick runs a
 * single-choice dialog whose chosen index goes back into the fragment. A purchase goes on to the
 * shared urban ticket purchase path.
 */
package se.obvonia.android.mobitime.TicketWizards.Activities;

import android.app.AlertDialog;
import android.os.Bundle;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Fragments.BuyEventTicketMainFragment;
import se.obvonia.android.mobitime.TicketWizards.Models.SingleChoiseItem;
import se.obvonia.android.mobitime.UrbanTickets.Activities.BuyUrbanTicketActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;

/**
 * Hosts BuyEventTicketMainFragment: picks the event and the departure area in lists, and buys the
 * chosen event ticket through the payment screen.
 */
public class BuyEventTicketActivity extends ActivityX implements BuyEventTicketMainFragment.IOnAction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        setToolbarTitle(R.string.event_ticket_title);
        // Only on first creation; after recreation the fragment manager has already restored the
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new BuyEventTicketMainFragment(), BuyEventTicketMainFragment.TAG).commit();
        }
    }

    /**
     * Looked up by tag each time instead of kept in a field, so after recreation the restored
     * fragment instance is the one that gets the choice.
     */
    private BuyEventTicketMainFragment fragment() {
        return (BuyEventTicketMainFragment) getSupportFragmentManager().findFragmentByTag(BuyEventTicketMainFragment.TAG);
    }

    /**
     * Lists the items' texts with the entry at selected checked; the listener gets the tapped
     * index into items, since texts has the same order.
     */
    private void choose(SingleChoiseItem[] items, int selected, android.content.DialogInterface.OnClickListener onChosen) {
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            texts[i] = items[i].text;
        }
        new AlertDialog.Builder(this, R.style.Dialog_Theme).setSingleChoiceItems(texts, selected, (dialog, which) -> {
            // Dismissed first so one tap both closes the dialog and applies the choice.
            dialog.dismiss();
            onChosen.onClick(dialog, which);
        }).show();
    }

    @Override
    public void onSelectDepartureLocation(SingleChoiseItem[] departure_areas, int selectedDepartureAreaIndex) {
        choose(departure_areas, selectedDepartureAreaIndex, (dialog, which) -> fragment().setSelectedDepartureAreaIndex(which));
    }

    @Override
    public void onSelectEvent(SingleChoiseItem[] events, int selectedEventindex) {
        choose(events, selectedEventindex, (dialog, which) -> fragment().setSelectedEventIndex(which));
    }

    @Override
    public void onShowMessage(String string, boolean error) {
        // The error flag only picks which of two string resources becomes the dialog title; the
        // message text is shown as given.
        showDialog(this, getString(error ? R.string.tr_16_3 : R.string.tr_16_136), string);
    }

    /** The price of an event ticket is value 0 of its node, the one BuyEventTicketMainFragment calls the user. */
    @Override
    public void onBuyTicket(String username, String password, String departure, String event, String departureAreaName) {
        // The arguments sit in the places TicketWizardActivity.buy uses: the event is third,
        // password is where the wizard passes the code, and username where it passes the price;
        // the preview name joins event and area, e.g. "Concert" and "North" give "Concert, North".
        BuyUrbanTicketActivity.onBuyTicket(this, getRegionID(), event, password, username,
                event + ", " + departureAreaName, event);
    }
}
