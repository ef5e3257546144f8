/*
 * Shows menu rows in a RecyclerView, with an optional header view at adapter position 0 that
 * shifts every row index down by one. getItemCount, getItemViewType and onBindViewHolder each
 * apply that one-position shift whenever headerView is non-null. Item rows are inflated from
 * main_menu_row and filled from the MobiTimeMenuItem stored in each row's data. A click passes
 * that item and its index in rows, not the adapter position, to the callback.
 */
package se.obvonia.android.mobitime.main.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.Models.MobiTimeMenuItem;
import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;

public class MainMenuRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the clicked item and its index in rows, so a header never offsets the reported
     * position.
     */
    public interface IOnAction{
        void onAction(MobiTimeMenuItem m, int position);
    }

    /**
     * RecyclerRow.type must hold one of these values, because onCreateViewHolder throws for any
     * other type.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_HEADER = 0;
    private int selectionColor;
    private List<RecyclerRow> rows;
    private IOnAction callback;
    /**
     * When non-null, this view takes adapter position 0, and every row moves one position down.
     */
    private View headerView;

    public MainMenuRecyclerAdapter(List<RecyclerRow> rows, int selectionColor, IOnAction callback) {
        this.rows = rows;
        this.callback = callback;
        this.selectionColor = selectionColor;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {


        // Every header holder wraps the same single headerView instance.
        if (viewType == TYPE_HEADER) {
            return new ViewHolderHeader(headerView);

        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_menu_row, viewGroup, false);
            return new ViewHolder(view);
        }

        // Reached for any type other than the two constants, for example a RecyclerRow whose type
        // is 2.
        throw new RuntimeException("There is no viewType mathing the type: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int adapterPosition) {
        // Converts the adapter position into an index in rows: with a header, adapter position 3
        // binds rows.get(2).
        int position = adapterPosition;
        if(headerView != null){
            position--;
        }
        // The view type is looked up with the unshifted adapterPosition, because
        // getItemViewType does its own header shift.
        int viewType = getItemViewType(adapterPosition);

        if (viewType == TYPE_ITEM) {
            RecyclerRow row = rows.get(position);
            ViewHolder holder = (ViewHolder) viewHolder;
            // This cast assumes every TYPE_ITEM row carries a MobiTimeMenuItem in data; any other
            // object throws ClassCastException.
            final MobiTimeMenuItem item = (MobiTimeMenuItem) row.data;
            holder.imageView.setImageResource(item.imgResourceID);
            holder.imageView.setContentDescription(item.title);
            holder.textView1.setText(item.title );
            holder.textView1.setContentDescription(item.title);
            // Holders are recycled, so both branches must set visibility; otherwise a row without
            // text could keep the text line of an earlier row.
            if (item.text != null) {
                holder.textView2.setVisibility(View.VISIBLE);
                holder.textView2.setText(item.text);
            } else {
                holder.textView2.setVisibility(View.GONE);
            }
            // A value of 0 means there is no extra icon; GONE also hides any icon left from a
            // recycled holder.
            if (item.extraImgResourceID != 0) {
                holder.imageViewExtra.setImageResource(item.extraImgResourceID);
                holder.imageViewExtra.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewExtra.setVisibility(View.GONE);
            }
            BrandHelper.setSelector(holder.root, selectionColor);
            // Captures the rows index at bind time for the click listener, without the header
            // shift.
            final int realPosition = position;
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(callback != null){
                        callback.onAction(item, realPosition);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, position 0 is the header and position p maps to rows.get(p - 1).
        if (headerView != null) {

            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }

            return rows.get(position - 1).type;

        } else {
            return rows.get(position).type;
        }
    }

    @Override
    public int getItemCount() {
        if (headerView != null) {
            return rows.size() + 1;
        } else {
            return rows.size();
        }

    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        private final View view;

        public ViewHolderHeader(View view) {
            super(view);
            this.view = view;
        }
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does no findViewById calls;
     * textView2 is the view with id count.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final TextView textView1,
                textView2;
        public final ImageView imageView,
                imageViewExtra;

        public ViewHolder(View root){
            super(root);
            this.root = root;
            textView1 = (TextView) this.root.findViewById(R.id.title);
            textView2 = (TextView) this.root.findViewById(R.id.count);
            imageView = (ImageView) this.root.findViewById(R.id.imageView);
            imageViewExtra = (ImageView) this.root.findViewById(R.id.imageView2);

        }
    }

}
