package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's GoogleMap (the map renderer needs Google Play services, which cannot
 * run here). It keeps the markers and lines added to it and its camera, projects between points
 * and its view's pixels, and hands a tap on a visible marker to the marker click listener. It
 * draws no map.
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
        // Every touch is consumed and any up event is a tap, so gestures never move the camera,
        // unlike the SDK, which pans and zooms.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                tap(event.getX(), event.getY());
            }
            return true;
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, options);
    }

    /** Bounds are fitted, like the SDK's, into the laid-out view less the padding. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
            return;
        }
        LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0");
        }
        target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double tile = 256 * view.getResources().getDisplayMetrics().density;
        double dx = Math.max(Projection.worldX(ne.longitude) - Projection.worldX(sw.longitude), 1e-9);
        double dy = Math.max(Projection.worldY(sw.latitude) - Projection.worldY(ne.latitude), 1e-9);
        double fit = Math.min((view.getWidth() - 2 * update.padding) / (tile * dx), (view.getHeight() - 2 * update.padding) / (tile * dy));
        zoom = (float) Math.min(21, Math.log(Math.max(fit, 1e-9)) / Math.log(2));
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getResources().getDisplayMetrics().density, view.getWidth(), view.getHeight());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** The topmost visible marker under the tap gets it. */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : new ArrayList<>(markers)) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.covers(p.x, p.y, x, y) && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null && markerClickListener != null) {
            // The return value is ignored; in the SDK, false lets the default run, centring on the
            // marker and opening its info window.
            markerClickListener.onMarkerClick(hit);
        }
    }
}
