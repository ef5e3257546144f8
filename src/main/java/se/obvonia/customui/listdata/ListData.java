/*
 * Base of all row data; the type is fixed at construction and can be read by any list code.
 */
package se.obvonia.customui.listdata;

import se.obvonia.customui.listrows.RowType;

/**
 * What one row of a list shows; its type says which kind of row shows it.
 */
public abstract class ListData {

    public final RowType type;

    protected ListData(RowType type) {
        this.type = type;
    }
}
