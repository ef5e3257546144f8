/*
 * A row's time at one stop, decoded from the packed stream by readTime, which stores each stop
 * position relative to the previous time so skipped stops need no entries.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.util.ByteArrayInput;

/**
 * One time of a row at the stop with index pos.
 */
public class Time implements Serializable {

	private static final long serialVersionUID = -6517047340367620873L;

	public static final int FLAG_APPROXIMATE = 1;
	public static final int FLAG_NOTES = 1 << 1;
	public static final int FLAG_STOP_NOTES = 1 << 2;

	public short pos;
	/* Minutes after midnight; 1440 or more when the trip passes the stop without a time */
	public short minutes;
	public boolean approximate;
	public int notes;
	public int stopNotes;

	/**
	 * Reads a packed head, the packed minutes and then the note masks the head announces. Head
	 * bits 0-2 are the FLAG_* values; the bits above count the stops skipped since prevPos.
	 */
	public static Time readTime(ByteArrayInput in, short prevPos) {
		Time t = new Time();
		int head = in.readUPacked();
		t.approximate = (head & FLAG_APPROXIMATE) != 0;
		// Example: prevPos 4 and head 17 (binary 10001) give approximate true, no note masks, and
		// pos 4 + 1 + 2 = 7, so stops 5 and 6 were skipped.
		t.pos = (short) (prevPos + 1 + (head >>> 3));
		t.minutes = (short) in.readUPacked();
		if ((head & FLAG_NOTES) != 0) {
			t.notes = in.readUPacked();
		}
		if ((head & FLAG_STOP_NOTES) != 0) {
			t.stopNotes = in.readUPacked();
		}
		return t;
	}

	public boolean isValidMinutes() {
		// Valid means 0 to DAYMINUTES - 1; any other value is shown as "|".
		return minutes >= 0 && minutes < AbstractTimetable.DAYMINUTES;
	}

	/**
	 * "hh:mm", or "|" for a stop passed without a time.
	 */
	@Override
	public String toString() {
		if (!isValidMinutes()) {
			return "|";
		}
		int h = minutes / 60;
		int m = minutes % 60;
		// For example, 545 minutes gives h 9 and m 5, formatted as 09:05.
		return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
	}
}
