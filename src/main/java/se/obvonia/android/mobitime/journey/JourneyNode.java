/*
 * Built from one node message, used for a link's from, to and intermediate stops. Every field is
 * read once in the constructor. Strings are null when absent, and coordinate stays null when the
 * message has no coordinate field.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A stop on a journey link: its name, platform (stop point), time and place.
 */
public class JourneyNode implements Serializable {

    public static final int KEY_NAME = 1, KEY_STOP_POINT = 2, KEY_TIME = 3, KEY_ID = 4, KEY_COORDINATE = 5;

    private final String name;
    private final String stopPoint;
    private final String time;
    public final String id;
    public Coordinate coordinate;

    public JourneyNode(ProtocolBufferInput in) {
        name = in.getString(KEY_NAME);
        stopPoint = in.getString(KEY_STOP_POINT);
        time = in.getString(KEY_TIME);
        id = in.getString(KEY_ID);
        // Readers must check coordinate for null.
        ProtocolBufferInput c = in.getProtocolBufferInput(KEY_COORDINATE);
        if (c != null) {
            coordinate = new Coordinate(c);
        }
    }

    public String getName() {
        return name;
    }

    public String getStopPoint() {
        return stopPoint;
    }

    /** The time at this stop, "HH:mm". */
    public String getTime() {
        // JourneyLink.getDeptime and getArrtime return this value for their from and to nodes.
        return time;
    }
}
