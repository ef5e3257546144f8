/*
 * A LayerPoint whose only constructor fixes its id to GPS_ID and both its type and its coordinate
 * type to WGS84.
 */
package se.obvonia.android.mobitime.map;

/**
 * The device's own position as a point: the "my position" row of stop lists and searches.
 */
public class GPSLayerPoint extends LayerPoint {

    public static final String GPS_ID = "GPS";

    public GPSLayerPoint() {
        layerpointId = GPS_ID;
        type = TYPE_WGS84;
        coordType = COORDINATE_TYPE_WGS84;
    }
}
