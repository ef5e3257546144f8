/*
 * Holds one decoded departure minute of a stop timetable, read from its packed binary form by
 * readTime.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import se.obvonia.util.ByteArrayInput;

/**
 * One departure minute in an hour row of a stop timetable.
 */
public class StopTime {

	public static final int FLAG_APPROXIMATE = 1;
	public static final int FLAG_NOTES = 1 << 1;
	public static final int FLAG_STOP_NOTES = 1 << 2;
	public static final int FLAG_DAYS = 1 << 3;

	/* Row of the day type the time comes from, -1 when unknown */
	public short 	rowIndex = -1;
	public boolean 	approx;
	public byte 	days;
	/* 0-59, or 60 for a marker without a time */
	public byte 	minute;
	public int 		notes;
	public int 		stopNotes;

	public StopTime() {

	}

	/**
	 * Reads a packed head, whose bits 0-3 are the FLAG_* values and whose higher bits are the
	 * minute, then the note masks and the day mask the head announces.
	 */
	public static StopTime readTime(ByteArrayInput in) {
		StopTime t = new StopTime();
		// Example: head 43 is binary 101011, so bits 0, 1 and 3 give approx, a notes mask and a
		// day mask, and 43 >>> 4 gives minute 2.
		int head = in.readUPacked();
		t.approx = (head & FLAG_APPROXIMATE) != 0;
		t.minute = (byte) (head >>> 4);
		// The optional values follow the head in the fixed order notes, stop notes, days; a value
		// whose flag is clear stays 0.
		if ((head & FLAG_NOTES) != 0)
			t.notes = in.readUPacked();
		if ((head & FLAG_STOP_NOTES) != 0)
			t.stopNotes = in.readUPacked();
		if ((head & FLAG_DAYS) != 0)
			t.days = (byte) in.readU8();
		return t;
	}

	/**
	 * Two digits, or "-" for the marker minute 60.
	 */
	public String getMinuteText() {
		if (minute == 60)
			return "-";
		// Example: minute 7 gives "07" and minute 45 gives "45".
		return minute < 10 ? "0" + minute : String.valueOf(minute);
	}
}
