package com.google.android.gms.maps;

/**
 * Stand-in for the map SDK's OnMapReadyCallback (the map renderer needs Google Play services,
 * which cannot run here).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
