/*
 * Holds one header row's text and colours. The two public constructors differ in where the boolean
 * sits, and each sets the other flag to false, so a header is never both large and first.
 */
package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * A header row between the groups of a list: its text on a band of colour (-1 for none).
 */
public class DividerData extends ListData {

    /**
     * DividerRow shows only the first entry.
     */
    public final String[] texts;
    /**
     * Row.show turns -1 into a transparent background.
     */
    public final int backgroundColor;
    public final int textColor;
    /** The header of the level shown, in larger text than the path above it. */
    public final boolean large;
    /** The first header of the list, which needs no space above it. */
    public final boolean first;

    public DividerData(RowType type, String[] texts, int backgroundColor, int textColor, boolean large) {
        this(type, texts, backgroundColor, textColor, large, false);
    }

    public DividerData(RowType type, String[] texts, boolean first, int backgroundColor, int textColor) {
        this(type, texts, backgroundColor, textColor, false, first);
    }

    private DividerData(RowType type, String[] texts, int backgroundColor, int textColor, boolean large, boolean first) {
        super(type);
        this.texts = texts;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.large = large;
        this.first = first;
    }
}
