/*
 * Builds one timetable direction from a tree node: its head text, stops, notes, day types and
 * date-specific day types. Each array is built in node order and stays null when the node has no
 * entries for that key. Notes come from Timetable.readNotes, so notes[i] lines up with bit i of
 * the note masks read by the helpers in AbstractTimetable.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ProtocolBufferInput;

public class Direction implements Serializable {

	private static final long serialVersionUID = 1726366008512250747L;

	public static final byte KEY_HEAD = 1;
	public static final byte KEY_NOTE = 2;
	public static final byte KEY_DAY_TYPE = 3;
	public static final byte KEY_DATE_DAY_TYPE = 4;
	public static final byte KEY_STOP = 5;
	
	public String head;
	public Stop[] stops;
	public Note[] notes;
	public DayType[] daytypes;
	public DateDayType[] datedaytypes;
	
	public Direction(ProtocolBufferInput dirnode) {
		head = dirnode.getString(KEY_HEAD);
		ProtocolBufferInput[] stopnodes = dirnode.getProtocolBufferInputArray(KEY_STOP);
		if (stopnodes != null) {
			Stop[] stopsTemp = new Stop[stopnodes.length];
			for (int a = 0; a < stopnodes.length; a++) {
				stopsTemp[a] = new Stop(stopnodes[a]);
			}
			stops = stopsTemp;
		}
		ProtocolBufferInput[] notenodes = dirnode.getProtocolBufferInputArray(KEY_NOTE);
		if (notenodes != null) {
			notes = Timetable.readNotes(notenodes);
		}
		ProtocolBufferInput[] daytypenodes = dirnode.getProtocolBufferInputArray(KEY_DAY_TYPE);
		if (daytypenodes != null) {
			DayType[] temp = new DayType[daytypenodes.length];
			for (int a = 0; a < daytypenodes.length; a++) {
				temp[a] = new DayType(daytypenodes[a]);
				// Each DayType records its own position in daytypes, which it cannot know from its
				// node alone.
				temp[a].index = a;
			}
			daytypes = temp;
		}
		ProtocolBufferInput[] datedaytypenodes = dirnode.getProtocolBufferInputArray(KEY_DATE_DAY_TYPE);
		if (datedaytypenodes != null) {
			DateDayType[] temp = new DateDayType[datedaytypenodes.length];
			for (int a = 0; a < datedaytypenodes.length; a++) {
				temp[a] = new DateDayType(datedaytypenodes[a]);
			}
			datedaytypes = temp;
		}
	}
}
