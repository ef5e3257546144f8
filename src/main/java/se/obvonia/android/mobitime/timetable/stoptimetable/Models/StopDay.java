/*
 * Builds one day of a stop timetable from a protocol-buffer message: the day mask under KEY_MASK
 * (0 if it is missing), a display name derived from that mask, and one StopRow for each repeated
 * KEY_ROW entry.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import se.obvonia.android.mobitime.timetable.Models.AbstractTimetable;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

/**
 * 
 * @association 1..* StopRow
 */
public class StopDay {

	public byte 				daymask;
	public String 				name;
	public StopRow[]			rows;
	
	public StopDay() {
		
	}
	
    public static final byte KEY_NAME = 1;
	public static final byte KEY_MASK = 2;
	public static final byte KEY_ROW = 3;

	public StopDay(ProtocolBufferInput in) {
		daymask = (byte)in.getInt32(KEY_MASK, 0);
		// Any failure while building the name is swallowed, leaving name null.
		try {
			name = AbstractTimetable.getDayName(daymask);
		} catch (Exception e) {
		}
		int n;
		
		ByteArrayInput[] rowsin = in.getByteArrayInputArray(KEY_ROW);
		// With no KEY_ROW entries, rows stays null rather than empty.
		if (rowsin != null) {
			rows = new StopRow[rowsin.length];
			for (n = 0; n < rowsin.length; n++) {
				rows[n] = new StopRow(rowsin[n]);
			}
		}
	}
}
