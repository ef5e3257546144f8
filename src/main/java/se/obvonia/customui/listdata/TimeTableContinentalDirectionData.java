/*
 * Carries the values one timetable day row needs; TimeTableContinentalDayRow reads only the date,
 * the day type and the colour.
 */
package se.obvonia.customui.listdata;

import se.obvonia.android.mobitime.timetable.Models.DateDayType;
import se.obvonia.android.mobitime.timetable.Models.DayType;
import se.obvonia.customui.listrows.RowType;

/**
 * A day row of a timetable: a direction's day type, or one of its dates (mDayType null, mDay the
 * date's day type index). mSelectedID counts the day rows of the list.
 */
public class TimeTableContinentalDirectionData extends ListData {

    public final int mSelectedID;
    public final int mDay;
    public final int mDirection;
    public final DayType mDayType;
    /**
     * When this is non-null, the row shows the date and ignores mDayType.
     */
    public final DateDayType mDateDay;
    /**
     * The row's text colour, passed unchanged to Row.show.
     */
    public final int mColor;

    public TimeTableContinentalDirectionData(RowType type, int selectedID, int day, int direction, DayType dayType,
            DateDayType dateDay, int color) {
        super(type);
        mSelectedID = selectedID;
        mDay = day;
        mDirection = direction;
        mDayType = dayType;
        mDateDay = dateDay;
        mColor = color;
    }
}
