package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the map SDK's CameraUpdate (the map renderer needs Google Play services, which
 * cannot run here): where GoogleMap.moveCamera puts the camera.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    /** Set when the camera is to fit these bounds with this padding in pixels instead. */
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0);
    }

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
