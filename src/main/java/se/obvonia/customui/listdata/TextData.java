/*
 * Holds the text lines of a row; TextRow shows only the first of them.
 */
package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * A row of text.
 */
public class TextData extends ListData {

    public final String[] texts;

    public TextData(RowType type, String[] texts) {
        super(type);
        this.texts = texts;
    }
}
