package com.google.android.gms.maps;

/**
 * Stand-in for the map SDK's OnStreetViewPanoramaReadyCallback (Street View needs Google Play
 * services, which cannot run here).
 */
public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
