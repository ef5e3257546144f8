/*
 * Draws three round sign bitmaps in the background and hands them to a listener on the UI thread.
 * doInBackground builds the array in the order stop, walk, middle, and onPostExecute unpacks it in
 * that order into onCreated. The stop sign takes the region's header colour, the walk sign grey
 * and the middle sign the region's accent colour.
 */
package se.obvonia.android.mobitime.journey.Tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.util.ui.DrawUtils;

/**
 * Draws the signs a journey's map shows, in the region's colours: the stop sign where the journey
 * starts and ends, the walking sign and the sign of a change in the middle.
 */
public class GenerateSignsTask extends AsyncTask<Region, Void, Bitmap[]> {

    public interface IBitmapCreated {
        /** userCurrentLocation is the link the user is at, or -1 when not known. */
        void onCreated(Bitmap stop, Bitmap walk, Bitmap middle, int userCurrentLocation);
    }

    private final IBitmapCreated listener;

    public GenerateSignsTask(IBitmapCreated listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap[] doInBackground(Region... regions) {
        return new Bitmap[]{
                sign(RegionColorExtractor.getColorHeader(regions[0])),
                sign(Color.GRAY),
                sign(RegionColorExtractor.getColorAccent(regions[0]))};
    }

    @Override
    protected void onPostExecute(Bitmap[] signs) {
        // The array order from doInBackground decides which bitmap is which; -1 says the user's
        // link is not known.
        listener.onCreated(signs[0], signs[1], signs[2], -1);
    }

    @Override
    protected void onCancelled(Bitmap[] signs) {
        // Cancelled signs reach no listener, so they are recycled here; the result handed to
        // onCancelled may be null, hence the check.
        if (signs != null) {
            for (Bitmap sign : signs) {
                sign.recycle();
            }
        }
    }

    /** A filled circle with a white rim. */
    private static Bitmap sign(int color) {
        int size = DrawUtils.getImageSize(20);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        // The coloured disc is inset by getImageSize(2), so a ring of the white disc drawn first
        // stays visible as the rim; drawing the two in the other order would hide the colour.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - DrawUtils.getImageSize(2), paint);
        return bitmap;
    }
}
