/*
 * Holds one speed band, a lower limit in km/h and its text, read from a protocol-buffer message;
 * getText picks the band for a given speed.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A text for a band of speeds, from the vehicle stream's config: it describes speeds from its
 * lower limit up to the next band's.
 */
public class SpeedTextDescription {

    public static final int KEY_SPEED = 1;
    public static final int KEY_TEXT = 2;

    /** km/h */
    public final int speed;
    public final String text;

    public SpeedTextDescription(ProtocolBufferInput in) {
        speed = in.getInt32(KEY_SPEED, 0);
        text = in.getString(KEY_TEXT);
    }

    /** The text of the highest band whose limit the speed reaches, or null. */
    public static String getText(SpeedTextDescription[] list, int speed) {
        SpeedTextDescription found = null;
        if (list != null) {
            for (SpeedTextDescription d : list) {
                // The list may be in any order; with limits 0, 10 and 50, speed 35 gives the 10
                // band and 50 gives the 50 band. A speed below every limit gives null, and of two
                // equal limits the first wins.
                if (speed >= d.speed && (found == null || d.speed > found.speed)) {
                    found = d;
                }
            }
        }
        return found != null ? found.text : null;
    }
}
