/*
 * A shared singleton that sorts a stop's hour rows in place, using the timetable's comparable
 * minutes as the key.
 */
package se.obvonia.android.helpers;

import java.util.Arrays;
import java.util.Comparator;

import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopRow;

/**
 * Orders timetable rows.
 */
public class Sorter {

    private static final Sorter INSTANCE = new Sorter();

    public static Sorter getInstance() {
        return INSTANCE;
    }

    /**
     * Sorts the hour rows in place by the timetable's service day, so hours after midnight but
     * before its day limit come last. Each row is placed by its first time, and rows that compare
     * equal keep their order. Every row must hold at least one time.
     */
    public StopRow[] sortStopTimeRows(StopRow[] rows, final Timetable tt) {
        Arrays.sort(rows, new Comparator<StopRow>() {
            @Override
            public int compare(StopRow lhs, StopRow rhs) {
                // The difference of the two keys gives the sign that Arrays.sort needs: negative
                // puts lhs first.
                return start(lhs) - start(rhs);
            }

            private int start(StopRow row) {
                // Turns the row's first time into minutes since midnight, so hour 1 with minute 15
                // gives 75. getComparableMinutes then maps that value onto the service day.
                return tt.getComparableMinutes(row.hour * 60 + row.times[0].minute);
            }
        });
        return rows;
    }
}
