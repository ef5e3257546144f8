/*
 * Shows the first text of a TextData in dark grey at 16 sp, not bold and with no background, and
 * ignores taps.
 */
package se.obvonia.customui.listrows;

import android.graphics.Color;
import android.widget.TextView;

import se.obvonia.customui.listdata.TextData;

/**
 * A row of text that cannot be tapped, such as the note that a list is empty.
 */
public class TextRow extends Row {

    public TextRow(TextData data) {
        super(data);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    protected void bind(TextView text) {
        show(text, ((TextData) data).texts[0], Color.DKGRAY, -1, 16, false);
    }
}
