package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the map SDK's CameraUpdateFactory (the map renderer needs Google Play services,
 * which cannot run here).
 */
public final class CameraUpdateFactory {

    /**
     * Works without map setup, unlike the SDK, whose factory throws until the maps are
     * initialised.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0, bounds, padding);
    }
}
