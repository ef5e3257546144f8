/*
 * Builds three shared anti-aliased text paints when the class loads, and adds text measures read
 * from the paint's font metrics and rounded up to whole pixels.
 */
package se.obvonia.android.util.ui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Paint with text measures, and the shared plain, bold and italic text paints.
 */
public class XPaint extends Paint {

    /** Base text size in dp; the shared paints use it scaled by the screen's density. */
    public static float textSize = 14;

    /**
     * Created during static initialisation with textSize as it stands then, so changing textSize
     * later leaves these three paints at their first size; at density 2 they get 28 px.
     */
    public static final XPaint p = create(Typeface.DEFAULT);
    public static final XPaint pb = create(Typeface.DEFAULT_BOLD);
    public static final XPaint pi = create(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

    private static XPaint create(Typeface typeface) {
        XPaint paint = new XPaint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize * Resources.getSystem().getDisplayMetrics().density);
        return paint;
    }

    public XPaint() {
        super();
    }

    public XPaint(Paint paint) {
        super(paint);
    }

    @Override
    public XPaint clone() {
        // Copies through the Paint copy constructor, so the result is an XPaint with the same
        // settings.
        return new XPaint(this);
    }

    /** Height of one line of text, from the top of the ascent to the bottom of the descent. */
    public int getTextHeight() {
        FontMetrics fm = getFontMetrics();
        // For example, ascent -13.2 and descent 3.5 give ceil(16.7) = 17 pixels.
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    /** Distance from the top of a line to its baseline. */
    public int getTextTop() {
        return (int) Math.ceil(-getFontMetrics().ascent);
    }

    /** Distance from the baseline to the bottom of a line. */
    public float getCorr() {
        return getFontMetrics().descent;
    }
}
