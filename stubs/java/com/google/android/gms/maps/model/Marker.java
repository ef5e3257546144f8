package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the map SDK's Marker (the map renderer needs Google Play services, which cannot run
 * here): a marker's state on the map that added it, until remove() takes it off.
 */
public final class Marker {

    private final List<Marker> map;
    private LatLng position;
    private boolean visible;
    private float rotation;
    private float alpha;
    private float anchorU = 0.5f, anchorV = 1f;
    private final float zIndex;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker, which passes the list of its markers. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        visible = options.visible;
        rotation = options.rotation;
        alpha = options.alpha;
        zIndex = options.zIndex;
        icon = options.icon;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        map.remove(this);
    }

    /** Whether the marker's icon, placed at the screen point of its position, covers (x, y). */
    public boolean covers(int px, int py, float x, float y) {
        if (!visible || icon == null) {
            return false;
        }
        float left = px - anchorU * icon.bitmap.getWidth();
        float top = py - anchorV * icon.bitmap.getHeight();
        return x >= left && x < left + icon.bitmap.getWidth() && y >= top && y < top + icon.bitmap.getHeight();
    }
}
