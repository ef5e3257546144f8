/*
 * Shows the data object's text at 18 sp, in a colour fixed when the row is created and not taken
 * from the data.
 */
package se.obvonia.customui.listrows;

import android.widget.TextView;

import se.obvonia.customui.listdata.UnspecifiedData;

/**
 * A row of the timetable folders: a folder or a timetable (a TimetableReference), in the region's
 * row text colour.
 */
public class TimeTableRow2 extends Row {

    private final int textColor;

    public TimeTableRow2(UnspecifiedData data, int textColor) {
        super(data);
        this.textColor = textColor;
    }

    @Override
    public UnspecifiedData getData() {
        return (UnspecifiedData) data;
    }

    @Override
    protected void bind(TextView text) {
        // String.valueOf makes a null object show as "null" instead of throwing.
        show(text, String.valueOf(getData().data), textColor, -1, 18, false);
    }
}
