package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map utility library's ClusterItem (it belongs to the map renderer, which cannot
 * run here): an item with a position on the map.
 */
public interface ClusterItem {
    LatLng getPosition();
}
