/*
 * Reads latitude and longitude from fields 1 and 2. JourneyNode builds one only when its
 * coordinate field is present.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A point in WGS84 degrees.
 */
public class Coordinate implements Serializable {

    public static final int KEY_LATITUDE = 1, KEY_LONGITUDE = 2;

    public double latitude;
    public double longitude;

    public Coordinate(ProtocolBufferInput in) {
        latitude = in.getDouble(KEY_LATITUDE);
        longitude = in.getDouble(KEY_LONGITUDE);
    }
}
