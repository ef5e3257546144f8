package com.google.android.gms.maps.model;

/**
 * Stand-in for the map SDK's MarkerOptions (the map renderer needs Google Play services, which
 * cannot run here): the first state of a marker that GoogleMap.addMarker adds.
 */
public final class MarkerOptions {

    LatLng position;
    boolean visible = true;
    boolean flat;
    float rotation;
    float alpha = 1;
    float zIndex;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Kept but never read by Marker, while the SDK lays a flat marker on the map's surface.
     */
    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
