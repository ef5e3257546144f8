/*
 * Per-timetable preference holder whose byte arrays are stored as they are in TimetableReference's
 * BLOB columns.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

/**
 * What the app keeps for a saved timetable: the validity checksum it was read with and a start
 * stop for each day type, counted over all directions.
 */
public class TimeTablePreferences implements Serializable {

	private static final long serialVersionUID = -2630931212398850406L;

	public byte[] scroll;
	public byte[] checksum;

	/**
	 * The stop saved for the day type at index, or 0 when none is saved.
	 */
	public int getScroll(int index) {
		if (scroll == null || index < 0 || index >= scroll.length) {
			return 0;
		}
		// The mask makes stored bytes read as 0 to 255; for example, byte -56 gives 200.
		return scroll[index] & 0xFF;
	}
}
