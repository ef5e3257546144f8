package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the map SDK's BitmapDescriptorFactory (the map renderer needs Google Play services,
 * which cannot run here). Like the SDK it keeps its own copy, so the caller may recycle the bitmap.
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Unlike the SDK, needs no initialized map.
        return new BitmapDescriptor(image.copy(image.getConfig(), false));
    }
}
