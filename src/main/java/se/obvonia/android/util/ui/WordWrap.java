/*
 * Lays text out line by line with Paint.breakText, moving each break back to a space where one
 * exists, and draws each line at its baseline.
 */
package se.obvonia.android.util.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws text broken into lines.
 */
public class WordWrap {

    /**
     * Draws text in lines no wider than width, breaking between words (or inside a word too long
     * for a line), with the top of the first line at y. Lines are spacing pixels apart beyond the
     * text height; text beyond maxLines is cut. x is used as the paint's alignment sets it.
     */
    public static void drawWrapString(Canvas canvas, Paint paint, String text, float x, float y,
                                      float width, int spacing, int maxLines) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Each line steps down by the text height plus spacing.
        float lineHeight = fm.descent - fm.ascent + spacing;
        float baseline = y - fm.ascent;
        String rest = text.trim();
        for (int line = 0; line < maxLines && rest.length() > 0; line++) {
            // n is how many characters of rest fit in width.
            int n = paint.breakText(rest, true, width, null);
            // The last allowed line is not moved back to a space, so it takes as much text as
            // fits.
            if (n < rest.length() && line < maxLines - 1) {
                // A space at index n counts: for "ab cd" with n 4, the space at 2 makes the line
                // "ab".
                int space = rest.lastIndexOf(' ', n);
                if (space > 0) {
                    n = space;
                }
            }
            // At least one character is drawn, even when none fits the width.
            canvas.drawText(rest.substring(0, Math.max(n, 1)), x, baseline, paint);
            // The trim drops the space that ended the line, so the next line starts at a word.
            rest = rest.substring(Math.max(n, 1)).trim();
            baseline += lineHeight;
        }
    }
}
