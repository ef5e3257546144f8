package com.google.android.gms.maps.model;

/**
 * Stand-in for the map SDK's StreetViewPanoramaLink (Street View needs Google Play services, which
 * cannot run here): a neighbouring panorama and the bearing to it.
 */
public final class StreetViewPanoramaLink {

    public final String panoId;
    public final float bearing;

    public StreetViewPanoramaLink(String panoId, float bearing) {
        this.panoId = panoId;
        this.bearing = bearing;
    }
}
