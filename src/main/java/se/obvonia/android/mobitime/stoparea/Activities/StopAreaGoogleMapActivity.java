/*
 * Shows a single point on a Google map. onCreate places a SupportMapFragment in the container, and
 * commitNow attaches it at once so getMapAsync can follow directly. onMapReady takes the point
 * from the intent, with the RT90 extra taking precedence over the stop area, then centers the
 * camera at ZOOM and adds one marker.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.gps.CoordinateSystem;

/**
 * A map of one point: the user's position (extra key_location_rt90, RT90 x, y, height) or a stop
 * area (extra key_stoparea).
 */
public class StopAreaGoogleMapActivity extends ActivityX implements OnMapReadyCallback {

    /**
     * Google Maps zoom level; larger values zoom in further.
     */
    public static final float ZOOM = 16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_for_list);
        SupportMapFragment fragment = new SupportMapFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng point = null;
        double[] rt90 = getIntent().getDoubleArrayExtra("key_location_rt90");
        LayerPoint stoparea = (LayerPoint) getIntent().getSerializableExtra("key_stoparea");
        if (rt90 != null) {
            double[] wgs84 = CoordinateSystem.toLatLongFromRT90(rt90);
            // LatLng takes latitude first, so index 1 of the converted array goes first and index
            // 0 second; the result is read as longitude then latitude.
            point = new LatLng(wgs84[1], wgs84[0]);
        } else if (stoparea != null) {
            point = stoparea.getLocation();
            // Only the stop-area case sets a title; a user position keeps the default title.
            setToolbarTitle(stoparea.name);
        }
        // With neither extra, the map keeps its default camera and shows no marker.
        if (point != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, ZOOM));
            map.addMarker(new MarkerOptions().position(point));
        }
    }
}
