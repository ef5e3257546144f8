/*
 * Reads one log event from its protocol buffer message, and a missing time reads as 0.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import se.obvonia.util.ProtocolBufferInput;

/**
 * An event in a ticket's log, such as its last verification: what happened and when.
 */
public class PTLogEvent {

    public static final int KEY_TEXT = 1, KEY_TIME = 2;

    public String text;
    public long time;

    public PTLogEvent(ProtocolBufferInput in) {
        text = in.getString(KEY_TEXT);
        time = in.getInt64(KEY_TIME, 0);
    }
}
