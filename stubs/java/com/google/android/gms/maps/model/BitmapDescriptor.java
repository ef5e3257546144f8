package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the map SDK's BitmapDescriptor (the map renderer needs Google Play services, which
 * cannot run here): the image a marker shows.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
