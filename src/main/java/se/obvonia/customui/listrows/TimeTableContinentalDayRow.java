/*
 * Picks the row's label and shows it at 18 sp in the data's colour.
 */
package se.obvonia.customui.listrows;

import android.widget.TextView;

import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.customui.listdata.TimeTableContinentalDirectionData;

/**
 * A day row of a timetable: the date with its name, or the day type's name (or days).
 */
public class TimeTableContinentalDayRow extends Row {

    public TimeTableContinentalDayRow(TimeTableContinentalDirectionData data) {
        super(data);
    }

    @Override
    protected void bind(TextView text) {
        TimeTableContinentalDirectionData d = (TimeTableContinentalDirectionData) data;
        // A date comes first; otherwise the day type's own name is used, and only when that is
        // null the name Timetable builds from its day mask.
        String name = d.mDateDay != null ? d.mDateDay.toString()
                : d.mDayType.name != null ? d.mDayType.name : Timetable.getDayName(d.mDayType.daymask);
        show(text, name, d.mColor, -1, 18, false);
    }
}
