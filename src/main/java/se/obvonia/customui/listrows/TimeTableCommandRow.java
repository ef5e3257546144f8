/*
 * Shows the command's text in the colour held in the tag's first element.
 */
package se.obvonia.customui.listrows;

import android.widget.TextView;

import se.obvonia.customui.listdata.UnspecifiedData;

/**
 * A command row of a timetable (data: the Command; tag: {text colour, group index}).
 */
public class TimeTableCommandRow extends Row {

    public TimeTableCommandRow(UnspecifiedData data) {
        super(data);
    }

    @Override
    public UnspecifiedData getData() {
        return (UnspecifiedData) data;
    }

    @Override
    protected void bind(TextView text) {
        // The tag must be an int array with at least one element or binding throws; null data
        // shows as "null".
        show(text, String.valueOf(getData().data), ((int[]) getData().tag)[0], -1, 16, false);
    }
}
