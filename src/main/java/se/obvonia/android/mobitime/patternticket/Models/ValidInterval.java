package se.obvonia.android.mobitime.patternticket.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A use of a ticket of several periods: when it started, and how many periods it took.
 */
public class ValidInterval implements Serializable {

    public static final int KEY_START = 1, KEY_COUNT = 2;

    public long start;
    public int count;

    public ValidInterval(ProtocolBufferInput in) {
        start = in.getInt64(KEY_START, 0);
        count = in.getInt32(KEY_COUNT, 1);
    }
}
