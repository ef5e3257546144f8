/*
 * Tags the data of each row with the kind of row that should display it.
 */
package se.obvonia.customui.listrows;

/**
 * The kinds of list rows.
 */
public enum RowType {
    ROW_DIVIDER_HEADER2,
    ROW_DIVIDER_HEADER_3,
    ROW_TEXT_AND_DESC,
    ROW_TIMETABLE_BROWSE,
    ROW_TIMETABLE_DAY,
    ROW_COMMAND
}
