package com.google.android.gms.maps.model;

/**
 * Stand-in for the map SDK's CameraPosition (the map renderer needs Google Play services, which
 * cannot run here): where the camera looks and how near.
 */
public final class CameraPosition {

    public final LatLng target;
    /**
     * Lacks the SDK's tilt and bearing.
     */
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
