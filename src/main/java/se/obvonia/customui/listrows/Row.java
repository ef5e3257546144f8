/*
 * Base of the list rows: getView inflates or reuses a list_row TextView and calls the subclass's
 * bind, which fills it through show.
 */
package se.obvonia.customui.listrows;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listdata.ListData;

/**
 * One row of a list, showing its data as a line of text (layout list_row).
 */
public abstract class Row {

    protected final ListData data;

    protected Row(ListData data) {
        this.data = data;
    }

    public ListData getData() {
        return data;
    }

    /** Whether tapping the row does something. */
    public boolean isEnabled() {
        return true;
    }

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // convertView may come from a row of any kind, since all rows inflate the same layout, so
        // it is cast to TextView and fully bound again.
        TextView text = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.list_row, parent, false));
        bind(text);
        return text;
    }

    protected abstract void bind(TextView text);

    /** Sets every property a row sets, since rows of all kinds reuse each other's views. */
    protected static void show(TextView view, String text, int textColor, int backgroundColor, float sizeSp, boolean bold) {
        view.setText(text);
        view.setTextColor(textColor);
        // -1 marks no colour and becomes 0, a fully transparent background, which clears whatever
        // the previous row set.
        view.setBackgroundColor(backgroundColor == -1 ? 0 : backgroundColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // A null family with a style keeps the default typeface, in bold or normal.
        view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
