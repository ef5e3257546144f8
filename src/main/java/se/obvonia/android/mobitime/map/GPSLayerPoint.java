package se.obvonia.android.mobitime.map;

/**
 * The device's own position as a layer point; LayerPoint.GPS is the one instance.
 */
public class GPSLayerPoint extends LayerPoint {

    public GPSLayerPoint() {
        layerpointId = "GPS";
        type = TYPE_AUTO;
    }
}
