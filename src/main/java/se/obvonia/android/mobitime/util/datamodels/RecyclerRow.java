/*
 * Lets one adapter list mix kinds of rows: type picks the row's layout and tells the reader what
 * to cast data to.
 */
package se.obvonia.android.mobitime.util.datamodels;

/**
 * One row of a RecyclerView adapter: its view type and what it shows.
 */
public class RecyclerRow {

    public int type;
    public Object data;

    public RecyclerRow(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
