package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's Polyline (the map renderer needs Google Play services, which cannot
 * run here): a line's points on the map that added it, until remove() takes it off.
 */
public final class Polyline {

    private final List<Polyline> map;
    private List<LatLng> points;

    /** Made by GoogleMap.addPolyline, which passes the list of its lines. */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        map.add(this);
    }

    /** Like the SDK, the line keeps a copy of the points. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
