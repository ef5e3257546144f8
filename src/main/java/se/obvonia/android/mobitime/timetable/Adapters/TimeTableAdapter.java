/*
 * List adapter that turns ListData items into Row objects once, in the constructor. It chooses the
 * Row class from each item's type and casts the item to the data class that type implies. The
 * region's row text colour is looked up once and passed only to browse rows. Afterwards the
 * adapter delegates enabled state and view creation to the stored rows and never reads the input
 * list again.
 */
package se.obvonia.android.mobitime.timetable.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.customui.listdata.DividerData;
import se.obvonia.customui.listdata.ListData;
import se.obvonia.customui.listdata.TextData;
import se.obvonia.customui.listdata.TimeTableContinentalDirectionData;
import se.obvonia.customui.listdata.UnspecifiedData;
import se.obvonia.customui.listrows.DividerRow;
import se.obvonia.customui.listrows.Row;
import se.obvonia.customui.listrows.TextRow;
import se.obvonia.customui.listrows.TimeTableCommandRow;
import se.obvonia.customui.listrows.TimeTableContinentalDayRow;
import se.obvonia.customui.listrows.TimeTableRow2;

/**
 * The rows of the timetable screens, one Row for each ListData by its row type. getItem returns
 * the Row.
 */
public class TimeTableAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Row> rows = new ArrayList<>();

    public TimeTableAdapter(Context context, ArrayList<ListData> list, int regionId) {
        inflater = LayoutInflater.from(context);
        Region region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), regionId);
        int rowText = RegionColorExtractor.getColor(region, RegionColorExtractor.COLOR_ROW_TEXT);
        for (ListData data : list) {
            // Types not listed here add no row, so the count can be smaller than the input list
            // and positions need not line up with it.
            switch (data.type) {
                case ROW_DIVIDER_HEADER2:
                case ROW_DIVIDER_HEADER_3:
                    rows.add(new DividerRow((DividerData) data));
                    break;
                case ROW_TEXT_AND_DESC:
                    rows.add(new TextRow((TextData) data));
                    break;
                case ROW_TIMETABLE_BROWSE:
                    rows.add(new TimeTableRow2((UnspecifiedData) data, rowText));
                    break;
                case ROW_TIMETABLE_DAY:
                    rows.add(new TimeTableContinentalDayRow((TimeTableContinentalDirectionData) data));
                    break;
                case ROW_COMMAND:
                    rows.add(new TimeTableCommandRow((UnspecifiedData) data));
                    break;
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Headers keep views of their own, since only they change the row's padding. */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers get type 1 and all other rows type 0, matching the count of 2; adding a third
        // kind would mean changing both methods.
        return rows.get(position) instanceof DividerRow ? 1 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, so every Row decides
        // whether it can be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return rows.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All non-header rows share view type 0, so a Row may receive a convertView built by a
        // different Row class and has to cope with that.
        return rows.get(position).getView(inflater, convertView, parent);
    }
}
