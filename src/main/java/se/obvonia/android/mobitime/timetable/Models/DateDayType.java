/*
 * Holds one date-specific day type read from a tree node: a name, a date string, a day mask and a
 * day-type index, with 0 used for a missing mask or index. toString prefers "date name", then
 * whichever of the two is present, then the text for the day mask, and otherwise returns null.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class DateDayType implements Serializable {

	private static final long serialVersionUID = -7717527017615902184L;
	
	public static final byte KEY_NAME = 1;
	public static final byte KEY_DATE = 2;
	public static final byte KEY_DAYMASK = 3;
	public static final byte KEY_DAY_TYPE_INDEX = 4;
	
	public String name, date;
	public byte daymask, daytype;
	
	public DateDayType(ProtocolBufferInput dateDayTypeNode) {
		name = dateDayTypeNode.getString(KEY_NAME);
		date = dateDayTypeNode.getString(KEY_DATE);
		daymask = (byte) dateDayTypeNode.getInt32(KEY_DAYMASK, 0);
		daytype = (byte) dateDayTypeNode.getInt32(KEY_DAY_TYPE_INDEX, 0);
	}

	@Override
	public String toString() {
		if(name != null && date != null) {
			return date + " " + name;			
		}
		
		if(name != null) {
			return name;
		}

		if(date != null) {
			return date;
		}
		
		if(daymask != 0) {
			return Timetable.getDayName(daymask);
		}
		return null;
	}
}
