/*
 * Parses a departure list reply: its repeated field 1 holds one message per departure, and each
 * row's fields are read by the KEY_ constants. Absent fields fall back to defaults that the row
 * views rely on.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * One departure of a line from a stop area, as the departure list (/cgi/mtc/sad) gives it.
 */
public class StopAreaJourneyLink implements Serializable {

    public static final int KEY_LINE_NR = 1;
    public static final int KEY_TOWARDS = 2;
    public static final int KEY_TIME = 3;
    public static final int KEY_DEPTIME = 4;
    public static final int KEY_REALTIME = 5;
    public static final int KEY_LINE_COLOR = 6;

    public String lineNr;
    public String towards;
    /** The departure, in ms. */
    public long time;
    /** The departure as clock text; vehicles carry the same text for their departure here. */
    public String deptime;
    /** The real-time state, an index of DrawUtils.RES_RTIMAGE; Integer.MIN_VALUE when unknown. */
    public int realtime;
    public int lineColor;

    public StopAreaJourneyLink(ProtocolBufferInput in) {
        lineNr = in.getString(KEY_LINE_NR);
        towards = in.getString(KEY_TOWARDS);
        time = in.getFixedInt64(KEY_TIME);
        deptime = in.getString(KEY_DEPTIME);
        // Absent real-time state becomes Integer.MIN_VALUE, which LinkAdapter shows as no icon.
        realtime = in.getInt32(KEY_REALTIME, Integer.MIN_VALUE);
        // Absent colour is opaque black, so the line label always has a visible background.
        lineColor = in.getFixedInt32(KEY_LINE_COLOR, 0xff000000);
    }

    /** The departures of a /cgi/mtc/sad reply. */
    public static StopAreaJourneyLink[] read(byte[] data) {
        ProtocolBufferInput[] rows = new ProtocolBufferInput(data).getProtocolBufferInputArray(1);
        // A reply with no rows gives an empty array, never null, so callers can tell an empty list
        // from a failed load.
        StopAreaJourneyLink[] links = new StopAreaJourneyLink[rows == null ? 0 : rows.length];
        for (int i = 0; i < links.length; i++) {
            links[i] = new StopAreaJourneyLink(rows[i]);
        }
        return links;
    }
}
