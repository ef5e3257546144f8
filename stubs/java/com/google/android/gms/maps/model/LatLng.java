package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's LatLng (the SDK needs Google Play services): a point in degrees.
 * Only the members the app uses.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
