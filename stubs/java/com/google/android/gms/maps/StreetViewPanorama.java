package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * Stand-in for the map SDK's StreetViewPanorama (Street View needs Google Play services, which
 * cannot run here). It shows no imagery: a position set on it becomes the panorama's location,
 * which has no known neighbours, and is reported to the change listener on the main thread, as
 * the SDK does once a request is answered. A null position gives a null location (no panorama).
 */
public final class StreetViewPanorama {

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnStreetViewPanoramaChangeListener listener;

    StreetViewPanorama() {
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        this.listener = listener;
    }

    public void setPosition(LatLng position) {
        final StreetViewPanoramaLocation reported = position == null ? null
                : new StreetViewPanoramaLocation(new StreetViewPanoramaLink[0], position, position.latitude + "," + position.longitude);
        main.post(() -> {
            if (listener != null) {
                listener.onStreetViewPanoramaChange(reported);
            }
        });
    }
}
