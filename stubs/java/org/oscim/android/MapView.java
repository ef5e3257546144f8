package org.oscim.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

/**
 * Stand-in for the VTM map view (its renderer needs OpenGL ES and native libraries, which cannot
 * run here): a plain view that keeps its map position and the paths and markers put on it. It
 * draws no map.
 */
public class MapView extends View {

    /** A line through points, in a colour. */
    public static final class Path {
        public final List<GeoPoint> points;
        public final int color;

        Path(List<GeoPoint> points, int color) {
            this.points = points;
            this.color = color;
        }
    }

    /** An image at a point. */
    public static final class Marker {
        public final GeoPoint point;
        public final Bitmap icon;

        Marker(GeoPoint point, Bitmap icon) {
            this.point = point;
            this.icon = icon;
        }
    }

    public final List<Path> paths = new ArrayList<>();
    public final List<Marker> markers = new ArrayList<>();
    private final MapPosition position = new MapPosition();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public MapPosition getMapPosition() {
        MapPosition copy = new MapPosition();
        copy.copy(position);
        return copy;
    }

    public void setMapPosition(MapPosition mapPosition) {
        position.copy(mapPosition);
    }

    /**
     * Not a VTM MapView method; VTM draws paths and markers through layers added to its map, not
     * lists on the view.
     */
    public void addPath(List<GeoPoint> points, int color) {
        paths.add(new Path(new ArrayList<>(points), color));
    }

    public Marker addMarker(GeoPoint point, Bitmap icon) {
        Marker marker = new Marker(point, icon);
        markers.add(marker);
        return marker;
    }

    /** Takes a marker off; null or one not on the map is ignored. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** Takes the paths and markers off. */
    public void clear() {
        paths.clear();
        markers.clear();
    }
}
