package com.google.android.gms.maps.model;

/**
 * Stand-in for the map SDK's StreetViewPanoramaLocation (Street View needs Google Play services,
 * which cannot run here): the panorama shown, its position and its links to neighbours.
 */
public final class StreetViewPanoramaLocation {

    public final StreetViewPanoramaLink[] links;
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links, LatLng position, String panoId) {
        this.links = links;
        this.position = position;
        this.panoId = panoId;
    }
}
