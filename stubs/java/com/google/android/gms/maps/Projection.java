package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map SDK's Projection (the map renderer needs Google Play services, which cannot
 * run here): converts between points and the pixels of the map's view, in the SDK's Web Mercator
 * projection for the camera it was taken with (256 dp tiles, the camera target at the view's
 * centre).
 */
public final class Projection {

    private final double centreX, centreY, scale;
    private final int width, height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        scale = 256 * density * Math.pow(2, zoom);
        centreX = worldX(target.longitude);
        centreY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /**
     * Assumes north up and no tilt, the only camera this stub has; the SDK's projection also
     * follows the camera's bearing and tilt.
     */
    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - centreX) * scale + width / 2.0),
                (int) Math.round((worldY(location.latitude) - centreY) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + (point.x - width / 2.0) / scale;
        double y = centreY + (point.y - height / 2.0) / scale;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }
}
