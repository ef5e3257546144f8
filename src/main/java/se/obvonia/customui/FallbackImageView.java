/*
 * Loads a region's named image through CachedImage and shows it, with the drawable the view was
 * inflated with shown until then. Each setResource call replaces the image field. A download
 * callback applies its bitmap only while its request is still the current one, so a reused view
 * shows only the image it was last asked for.
 */
package se.obvonia.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import se.obvonia.android.layer.CachedImage;
import se.obvonia.android.mobitime.res.ResourceIdentifier;

/**
 * Shows an image of the server (a resource of a region, by name) once the image cache has it. Until
 * then, and when the server has no such image, the view shows its own drawable as the fallback.
 */
public class FallbackImageView extends AppCompatImageView {

    private Drawable fallback;
    private CachedImage image;

    public FallbackImageView(Context context) {
        super(context);
    }

    public FallbackImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, before setResource ever replaces the drawable, so later calls still find
        // the drawable from XML.
        fallback = getDrawable();
    }

    public FallbackImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fallback = getDrawable();
    }

    /** Shows the image of the region with the name; a row view may be given another one later. */
    public void setResource(int region, String name) {
        final CachedImage wanted = new CachedImage(ResourceIdentifier.getIdentifier(region, 0, name), this);
        image = wanted;
        wanted.setOnImageDownloadCallback(new CachedImage.onImageDownloaded() {
            @Override
            public void onDownloaded(final Bitmap bitmap) {
                // Posted so that setImageBitmap runs on the view's UI thread, whatever thread
                // delivers the download.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A callback belonging to an earlier setResource call is dropped here.
                        if (image == wanted) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        Bitmap bitmap = wanted.getImage(null);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageDrawable(fallback);
        }
    }
}
