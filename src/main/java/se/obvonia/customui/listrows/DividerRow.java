/*
 * Shows a divider's first text as a bold header that cannot be tapped, at 18 sp when large and 14
 * sp otherwise.
 */
package se.obvonia.customui.listrows;

import android.widget.TextView;

import se.obvonia.customui.listdata.DividerData;

/**
 * A header row between a list's groups.
 */
public class DividerRow extends Row {

    public DividerRow(DividerData data) {
        super(data);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    protected void bind(TextView text) {
        DividerData d = (DividerData) data;
        show(text, d.texts[0], d.textColor, d.backgroundColor, d.large ? 18 : 14, true);
        // The top padding is taken from the bottom padding, not from the current top, so rebinding
        // a reused view never grows it; headers that are not first get twice the space above.
        text.setPadding(text.getPaddingLeft(), d.first ? text.getPaddingBottom() : 2 * text.getPaddingBottom(), text.getPaddingRight(), text.getPaddingBottom());
    }
}
