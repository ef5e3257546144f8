package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map clustering library's ClusterItem (its renderer needs Google Play
 * services): an item placed on the map. Only the members the app uses.
 */
public interface ClusterItem {

    LatLng getPosition();
}
