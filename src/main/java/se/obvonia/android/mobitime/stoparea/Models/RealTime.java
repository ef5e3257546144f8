/*
 * Holds one planned or expected time read from a protocol-buffer message, with its state code, and
 * formats it as a 24-hour clock in the region's zone or the phone's. The constructor leaves zone
 * null, so region time needs it set afterwards.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A time of a departure or arrival, as planned or as now expected, and how it stands: 0 on time,
 * 1 departed, 2 a small delay, 3 a critical delay.
 */
public class RealTime implements Serializable {

    public static final int KEY_TYPE = 1, KEY_TIME = 2;
    public static final int TYPE_ON_TIME = 0, TYPE_DEPARTED = 1, TYPE_SMALL_DELAY = 2, TYPE_CRITICAL = 3;
    /** Minute rounding: cut the seconds, or round to the nearest minute. */
    public static final int ROUND_DOWN = 0, ROUND_NEAREST = 1;

    public int type;
    /** The time, in ms. */
    public long time;
    /** The id of the time zone the time is shown in (its region's); the phone's when null. */
    public String zone;

    public RealTime(ProtocolBufferInput in) {
        // A message without a type field counts as on time.
        type = in.getInt32(KEY_TYPE, TYPE_ON_TIME);
        time = in.getInt64(KEY_TIME);
    }

    /** Returns the time as "HH:mm", seconds cut. */
    public String toClock() {
        return toClock(ROUND_DOWN);
    }

    /** Returns the time as "HH:mm", with the seconds rounded as the minute rounding type says. */
    public String toClock(int minuteRoundingType) {
        Calendar calendar = zone != null ? Calendar.getInstance(TimeZone.getTimeZone(zone)) : Calendar.getInstance();
        // Nearest rounding adds half a minute before the seconds are cut: 12:04:30 gives 12:05,
        // 12:04:29 gives 12:04; ROUND_DOWN and any other value only cut.
        calendar.setTimeInMillis(minuteRoundingType == ROUND_NEAREST ? time + 30000 : time);
        return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }
}
