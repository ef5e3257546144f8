/*
 * Declares only the listener through which a map hands a point to its host for Street View.
 */
package se.obvonia.android.mobitime.journey.Fragments;

import com.google.android.gms.maps.model.LatLng;

/**
 * The map of a journey's details. Here it holds only what the stop-area screens use.
 */
public class JourneyDetailsMapFragment {

    /** Told when a map asks to turn from the map to Street View at a point. */
    public interface IMapTypeChangeListener {
        /**
         * The point is a Google Maps LatLng in degrees.
         */
        void onShowStreetView(LatLng latLng);
    }
}
