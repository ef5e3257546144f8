/*
 * Shows the area, ticket and price chosen from a tree of SMSTicketType nodes and hands every pick
 * and purchase to the host. The chosen indexes live in fields and are copied into the arguments,
 * so a recreated view comes back with the last choice. Texts are looked up from the ticket up
 * through its area to the root. Whether the region has event tickets is checked in the background
 * and stored in the arguments too.
 */
package se.obvonia.android.mobitime.UrbanTickets.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.UrbanTickets.Models.SMSTicketType;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.payment.Models.TicketTypeSelectionItem;
import se.obvonia.android.mobitime.res.ResourceIdentifier;

/**
 * The urban ticket page: the chosen area and ticket, its price, and buying it.
 */
public class Urban_ticket_fragment extends XFragment {

    /**
     * Implemented by the host activity; onHandleFragmentAttatch casts the context to it.
     */
    public interface IOnAction {
        void onSelectCategory(TicketTypeSelectionItem[] tickets, int selected);

        void onSelectTicketType(String[] descs, int selected);

        void onChangeToRelation();

        void onBuyEventTicket();

        /**
         * nameForPreview is "area, ticket" and ticketPreviewName the ticket's name alone.
         */
        void onBuyTicket(String ticketName, String code, String price, String nameForPreview, String ticketPreviewName);
    }

    /**
     * Set on attach; a host that does not implement IOnAction fails there with a
     * ClassCastException.
     */
    private IOnAction listener;
    private SMSTicketType tickets;
    /**
     * Index into the root's children, the areas.
     */
    private int areaIndex;
    /**
     * Index into the chosen area's children, the tickets.
     */
    private int ticketIndex;
    private EditText area;
    private EditText ticket;
    private TextView price;
    private Button events;

    /**
     * Returns value k of the ticket j of area i, or of the area or the root when the ticket or the
     * area has none; i or j of -1 stops at the level above.
     */
    public static String getValue(SMSTicketType root, int i, int j, int k) {
        // Worked example: with root price "30", area 0 without a price and its ticket 1 priced
        // "25", getValue(root, 0, 1, VALUE_PRICE) gives "25", and getValue(root, 0, -1,
        // VALUE_PRICE) skips the ticket and gives "30".
        SMSTicketType area = i >= 0 ? root.childs[i] : null;
        SMSTicketType ticket = area != null && j >= 0 ? area.childs[j] : null;
        for (SMSTicketType node : new SMSTicketType[]{ticket, area, root}) {
            if (node != null && node.getValue(k) != null) {
                return node.getValue(k);
            }
        }
        return null;
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        listener = (IOnAction) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.urban_ticket_fragment_layout, container, false);
        Bundle args = getArguments();
        // The arguments must hold the tree, both indexes and the Region; the setters write the
        // indexes back, so this read gets the latest choice.
        tickets = (SMSTicketType) args.getSerializable("tickettype");
        areaIndex = args.getInt("index_area");
        ticketIndex = args.getInt("index_ticket");
        ((TextView) view.findViewById(R.id.tvRegionHeadline)).setText(((Region) args.getSerializable("key_region")).name);
        area = view.findViewById(R.id.etArea);
        ticket = view.findViewById(R.id.etTicket);
        price = view.findViewById(R.id.tvPrice);
        events = view.findViewById(R.id.btnEvents);
        // The flag is the one checkForEvents stores, so a view created after the check still shows
        // the right state.
        events.setVisibility(args.getBoolean("key_has_events") ? View.VISIBLE : View.GONE);
        events.setOnClickListener(v -> listener.onBuyEventTicket());
        view.findViewById(R.id.btnPlanTrip).setOnClickListener(v -> listener.onChangeToRelation());
        // onSelectTicketType receives the area names, with the current area checked.
        area.setOnClickListener(v -> listener.onSelectTicketType(names(tickets), areaIndex));
        // onSelectCategory receives the tickets of the current area, with the current ticket
        // checked.
        ticket.setOnClickListener(v -> listener.onSelectCategory(ticketTypes(), ticketIndex));
        view.findViewById(R.id.btnBuy).setOnClickListener(v -> {
            String areaName = getValue(tickets, areaIndex, -1, SMSTicketType.VALUE_NAME);
            String ticketName = getValue(tickets, areaIndex, ticketIndex, SMSTicketType.VALUE_NAME);
            // Code and price come from the nearest level that has them; the preview name joins
            // area and ticket, e.g. "Zone A, Adult".
            listener.onBuyTicket(ticketName, getValue(tickets, areaIndex, ticketIndex, SMSTicketType.VALUE_CODE),
                    getValue(tickets, areaIndex, ticketIndex, SMSTicketType.VALUE_PRICE), areaName + ", " + ticketName, ticketName);
        });
        // Fills the fields once from the restored indexes.
        update();
        return view;
    }

    private static String[] names(SMSTicketType node) {
        String[] names = new String[node.childs.length];
        for (int i = 0; i < names.length; i++) {
            // A child without a name value gives null in its slot.
            names[i] = node.childs[i].getValue(SMSTicketType.VALUE_NAME);
        }
        return names;
    }

    /** The tickets of the chosen area with their short information and price. */
    private TicketTypeSelectionItem[] ticketTypes() {
        // Precondition: areaIndex points to an existing area.
        TicketTypeSelectionItem[] items = new TicketTypeSelectionItem[tickets.childs[areaIndex].childs.length];
        for (int j = 0; j < items.length; j++) {
            items[j] = new TicketTypeSelectionItem();
            items[j].name = getValue(tickets, areaIndex, j, SMSTicketType.VALUE_NAME);
            items[j].shortInfo = getValue(tickets, areaIndex, j, SMSTicketType.VALUE_SHORT_INFO);
            items[j].price = getValue(tickets, areaIndex, j, SMSTicketType.VALUE_PRICE);
        }
        return items;
    }

    /**
     * The setters only change state and arguments; the fields show a new choice when update()
     * runs, which onCreateView does.
     */
    private void update() {
        area.setText(getValue(tickets, areaIndex, -1, SMSTicketType.VALUE_NAME));
        ticket.setText(getValue(tickets, areaIndex, ticketIndex, SMSTicketType.VALUE_NAME));
        price.setText(getValue(tickets, areaIndex, ticketIndex, SMSTicketType.VALUE_PRICE));
    }

    /** A new area starts at its first ticket. */
    public void setSelectedAreaIndex(int index) {
        // A change of area resets the ticket to the first one, because the old ticket index
        // belongs to the other area; choosing the same area keeps the ticket.
        if (index != areaIndex) {
            setSelectedTicketIndex(0);
        }
        areaIndex = index;
        // Written to the arguments so the choice survives recreation of the fragment.
        getArguments().putInt("index_area", index);
    }

    public void setSelectedTicketIndex(int index) {
        ticketIndex = index;
        getArguments().putInt("index_ticket", index);
    }

    /** Shows the event ticket button when the region has event tickets. */
    public void checkForEvents(final Region region) {
        // The resource lookup runs off the UI thread, and only the result is posted back to it.
        Async.startWithRunnable(() -> {
            boolean has;
            try {
                has = ResourceIdentifier.getIdentifier(region.regionId, 0, "eventtickets.xml").getResource() != null;
            } catch (Exception e) {
                // Any failure of the lookup counts as no event tickets.
                has = false;
            }
            final boolean hasEvents = has;
            Async.runOnUiThread(() -> {
                // Stored even when the view is gone, so onCreateView applies it later.
                getArguments().putBoolean("key_has_events", hasEvents);
                // Null before onCreateView has run; the flag stored above then covers that case.
                if (events != null) {
                    events.setVisibility(hasEvents ? View.VISIBLE : View.GONE);
                }
            });
        });
    }
}
