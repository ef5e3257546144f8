/*
 * Holds one live vehicle that the stream keeps updating: read merges each new message into the
 * same object, keeping earlier values for the fields a message leaves out. Each reported position
 * goes into Coords, a bounded track of the latest points. Identity is the id alone, so equals and
 * hashCode treat every read of the same vehicle as one object in hashed collections.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A vehicle on the live map, as the vehicle stream reports it. The stream updates the same object
 * in place, and each reported position is added to coords, so the latest positions form the
 * vehicle's track.
 */
public class Vehicle {

    public static final int KEY_TIME = 1;
    public static final int KEY_LINE_NAME = 2;
    public static final int KEY_LINE_TOWARDS = 3;
    public static final int KEY_DEPTIME = 4;
    public static final int KEY_COURSE = 5;
    public static final int KEY_SPEED = 6;
    public static final int KEY_LATITUDE = 7;
    public static final int KEY_LONGITUDE = 8;
    public static final int KEY_COLORS = 9;
    public static final int KEY_LATENESS = 10;

    /** How many of the latest positions the track keeps. */
    public static final int MAX_COORDS = 20;

    public final int id;
    /** When the position was measured, in server time ms. */
    public long time;
    public String lineName;
    public String lineTowards;
    /** The departure time at the stop area the map was opened for, as the departure lists show it. */
    public String deptime;
    /** Degrees clockwise from north. */
    public float course;
    /** km/h; 0 when standing still. */
    public short speed;
    public int[] colors = new int[8];
    public final Coords coords = new Coords();

    private int latenessType = Integer.MIN_VALUE;

    public Vehicle(int id) {
        this.id = id;
    }

    public void read(ProtocolBufferInput in) {
        // Each field passes its current value as the default, so a partial update changes only
        // what it carries.
        time = in.getFixedInt64(KEY_TIME, time);
        lineName = in.getString(KEY_LINE_NAME, lineName);
        lineTowards = in.getString(KEY_LINE_TOWARDS, lineTowards);
        deptime = in.getString(KEY_DEPTIME, deptime);
        course = in.getInt32(KEY_COURSE, (int) course);
        speed = (short) in.getInt32(KEY_SPEED, speed);
        int[] c = in.getFixedInt32Array(KEY_COLORS);
        // A colour set with fewer than eight entries is ignored and the old colours stay.
        if (c != null && c.length >= 8) {
            colors = c;
        }
        // Unlike the other fields the lateness state is not kept: a message without it resets it
        // to unknown.
        latenessType = in.getInt32(KEY_LATENESS, Integer.MIN_VALUE);
        if (in.get(KEY_LATITUDE) != null) {
            // Coordinates come as degrees times a million: 59329300 becomes 59.3293. A latitude
            // field marks a position, and longitude is read with it.
            coords.add(new LatLng(in.getFixedInt32(KEY_LATITUDE) / 1E6, in.getFixedInt32(KEY_LONGITUDE) / 1E6));
        }
    }

    /** The real-time state, an index of DrawUtils.RES_RTIMAGE; Integer.MIN_VALUE when unknown. */
    public int getLatenessType() {
        return latenessType;
    }

    /** The track, oldest first; get(-1) is the latest position. */
    public static class Coords {
        /**
         * Every method locks the same Coords object, so an add and a read never interleave.
         */
        private final ArrayList<LatLng> list = new ArrayList<>();

        synchronized void add(LatLng coord) {
            // A point equal to the latest one is dropped, so a standing vehicle does not fill the
            // track with repeats.
            if (!list.isEmpty() && coord.equals(list.get(list.size() - 1))) {
                return;
            }
            list.add(coord);
            // At most MAX_COORDS points are kept; adding the 21st drops the oldest.
            if (list.size() > MAX_COORDS) {
                list.remove(0);
            }
        }

        /** A negative index counts from the end; an empty track throws ArrayIndexOutOfBoundsException. */
        public synchronized LatLng get(int index) {
            // With three points, -1 maps to 2 and -3 to 0; -4 maps to -1 and throws, as does 3.
            int i = index < 0 ? list.size() + index : index;
            if (i < 0 || i >= list.size()) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            return list.get(i);
        }

        public synchronized int size() {
            return list.size();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vehicle && ((Vehicle) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
