/*
 * Wraps plain strings as single-choice entries so they can be passed between screens and shown in
 * lists.
 */
package se.obvonia.android.mobitime.TicketWizards.Models;

import java.io.Serializable;

/**
 * One choice of a single-choice list.
 */
public class SingleChoiseItem implements Serializable {

    public final String text;

    public SingleChoiseItem(String text) {
        this.text = text;
    }

    public static SingleChoiseItem[] createFromStringArray(String[] texts) {
        // One item per string, in the same order, so an index into items is also an index into
        // texts.
        SingleChoiseItem[] items = new SingleChoiseItem[texts.length];
        for (int i = 0; i < texts.length; i++) {
            items[i] = new SingleChoiseItem(texts[i]);
        }
        return items;
    }

    @Override
    public String toString() {
        // Lists and adapters that display toString() show the text itself.
        return text;
    }
}
