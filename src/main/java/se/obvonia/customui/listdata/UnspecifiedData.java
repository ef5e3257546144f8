/*
 * Pairs any shown object with an optional tag; unlike the other row data, both fields can still be
 * assigned after construction.
 */
package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * A row showing an object of the screen's own (a timetable reference, a command), with a tag the
 * screen reads back when the row is tapped.
 */
public class UnspecifiedData extends ListData {

    /**
     * The timetable rows show it through String.valueOf, so its toString gives the row's text.
     */
    public Object data;
    public Object tag;

    public UnspecifiedData(RowType type, Object data) {
        this(type, data, null);
    }

    public UnspecifiedData(RowType type, Object data, Object tag) {
        super(type);
        this.data = data;
        this.tag = tag;
    }
}
