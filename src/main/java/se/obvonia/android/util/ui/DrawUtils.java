/*
 * Converts dp and sp sizes to pixels and draws on a Canvas, placing text by the top of its line
 * rather than its baseline. The size fields start at 1, so sizes worked out before
 * initDisplayMetrics use density 1. All fills share one Paint.
 */
package se.obvonia.android.util.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

/**
 * Drawing helpers sized by the screen's density.
 */
public class DrawUtils {

    /**
     * Stays 1 until initDisplayMetrics, so until then 1 dp is 1 pixel.
     */
    public static float density = 1;
    /** The density of text, with the user's font scale. */
    public static float scaledDensity = 1;
    public static int widthPixels;
    public static int heightPixels;

    /** Reads the screen's metrics from the application's resources. */
    public static void initDisplayMetrics() {
        DisplayMetrics metrics = MobiTimeApplication.instance.getResources().getDisplayMetrics();
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
    }

    /**
     * Shared by every fill, so each fill sets the color before drawing.
     */
    private static final Paint fillPaint = new Paint();

    /** The real-time state images, by state: on time, departed, a little late, late, early, cancelled. */
    public static final int[] RES_RTIMAGE = {R.drawable.rt_0, R.drawable.rt_1, R.drawable.rt_2, R.drawable.rt_3,
            R.drawable.rt_4, R.drawable.rt_5};

    /** A text size in sp as pixels. */
    public static float getTextSize(int size) {
        // Example: 14 sp at scaledDensity 2 gives 28.0 pixels.
        return size * scaledDensity;
    }

    /** An image of the app's resources, or null. */
    public static Bitmap getResourceImage(int id) {
        return BitmapFactory.decodeResource(MobiTimeApplication.instance.getResources(), id);
    }

    /** A size in dp as pixels. */
    public static int getImageSize(int size) {
        // Example: 24 dp at density 1.5 gives 36 pixels.
        return Math.round(size * density);
    }

    /** Saves the canvas and clips it to the rectangle; the caller restores it. */
    public static void clipRect(Canvas canvas, float x, float y, float w, float h) {
        canvas.save();
        // The rectangle's right and bottom come from x + w and y + h.
        canvas.clipRect(x, y, x + w, y + h);
    }

    public static void fillRect(Canvas canvas, float x, float y, float w, float h, int color) {
        fillPaint.setColor(color);
        canvas.drawRect(x, y, x + w, y + h, fillPaint);
    }

    /** A rectangle with rounded corners of the radii rx and ry. */
    public static void fillRoundRect(Canvas canvas, float x, float y, float w, float h, int rx, int ry, int color) {
        fillPaint.setColor(color);
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), rx, ry, fillPaint);
    }

    /** Draws the text with the top of its line at y (not its baseline), aligned at x as the paint says. */
    public static void drawString(Canvas canvas, XPaint paint, String s, float x, float y) {
        // Ascent is negative, so the baseline sits below y by the ascent's size: ascent -20 and y
        // 100 give baseline 120.
        canvas.drawText(s, x, y - paint.getFontMetrics().ascent, paint);
    }

    public static float getStringWidth(XPaint paint, String s) {
        return paint.measureText(s);
    }

    /** The height of a line of the text: ascent and descent. */
    public static float getStringHeight(XPaint paint, String s) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Example: ascent -20 and descent 5 give 25.
        return fm.descent - fm.ascent;
    }

    /** Where the ink of a text drawn with drawString at x, y reaches. */
    public static class XMetrics {
        private final float textTop;
        private final float textBottom;

        XMetrics(float textTop, float textBottom) {
            this.textTop = textTop;
            this.textBottom = textBottom;
        }

        public float getTextTop() {
            return textTop;
        }

        public float getTextBottom() {
            return textBottom;
        }
    }

    public static XMetrics getXMetrics(XPaint paint, String s, float x, float y) {
        Rect bounds = new Rect();
        paint.getTextBounds(s, 0, s.length(), bounds);
        // Uses the same baseline as drawString; bounds.top is negative above the baseline, so
        // baseline 120 with bounds -15 to 4 gives 105 and 124.
        float baseline = y - paint.getFontMetrics().ascent;
        return new XMetrics(baseline + bounds.top, baseline + bounds.bottom);
    }

    /** The name of a server image under the prefix, in pixels of this screen for a size in dp: "g/pm/5/128x48.png". */
    public static String getImageName(String prefix, int width, int height) {
        return getImageName(prefix, width, height, "png");
    }

    /** As getImageName(prefix, width, height), of the file type: "g/t/LS-A1/32x32.jpg". */
    public static String getImageName(String prefix, int width, int height, String type) {
        // Example: 32x32 dp at density 1.5 gives "48x48".
        return prefix + Math.round(width * density) + "x" + Math.round(height * density) + "." + type;
    }
}
