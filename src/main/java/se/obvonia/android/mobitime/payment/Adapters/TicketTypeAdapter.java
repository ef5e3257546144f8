/*
 * Fills a list of ticket type rows from an array of TicketTypeSelectionItem and tracks which row
 * is chosen. getView binds each row's texts and checks its radio button only when its position
 * equals selectedIndex. A tap moves selectedIndex, redraws the visible rows so only the new one
 * stays checked, and then passes the item and its position to the listener.
 */
package se.obvonia.android.mobitime.payment.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.payment.Models.TicketTypeSelectionItem;

/**
 * Rows of ticket types with their short info and price; the selected row is checked. A tap
 * selects the row and tells the listener.
 */
public class TicketTypeAdapter extends ArrayAdapter<TicketTypeSelectionItem> {

    public interface IOnItemClickListener {
        void onItemClick(TicketTypeSelectionItem item, int index);
    }

    private final IOnItemClickListener listener;
    /**
     * Position of the checked row, starting from the constructor's value; a value that matches no
     * position, such as -1, leaves every row unchecked.
     */
    private int selectedIndex;

    public TicketTypeAdapter(Context context, TicketTypeSelectionItem[] items, IOnItemClickListener listener, int selectedIndex) {
        super(context, R.layout.ticket_type_row, items);
        this.listener = listener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the old texts, check state and click listener, so all of them are set
        // again below for this position.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.ticket_type_row, parent, false);
        final TicketTypeSelectionItem item = getItem(position);
        ((TextView) row.findViewById(R.id.tvName)).setText(item.name);
        ((TextView) row.findViewById(R.id.tvShortInfo)).setText(item.shortInfo);
        ((TextView) row.findViewById(R.id.tvPrice)).setText(item.price);
        ((RadioButton) row.findViewById(R.id.rbSelected)).setChecked(position == selectedIndex);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                // Redraws the rows before the listener runs, so the previously checked row loses
                // its mark.
                notifyDataSetChanged();
                listener.onItemClick(item, position);
            }
        });
        return row;
    }
}
