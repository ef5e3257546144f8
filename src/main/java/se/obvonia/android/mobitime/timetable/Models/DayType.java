/*
 * Holds one day type of a direction: a name, a day mask and the rows of times that apply to it.
 * When no name is stored but the mask is nonzero, the name is built from the mask. rows stays null
 * when there are no row nodes, and index is filled in by Direction with the type's position in its
 * array.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class DayType implements Serializable {

	private static final long serialVersionUID = 2684004991999737770L;
	
	public static final byte KEY_NAME = 1;
	public static final byte KEY_MASK = 3;
	public static final byte KEY_ROW = 4;
	
	public String name;
	public byte daymask;
	public Row[] rows;
	public int index;
	
	public DayType(ProtocolBufferInput daytypenode) {
		name = daytypenode.getString(KEY_NAME);
		daymask = (byte) daytypenode.getInt32(KEY_MASK, 0);
		if (name == null && daymask != 0) {
			name = Timetable.getDayName(daymask);
		}
		ProtocolBufferInput[] rownodes = daytypenode.getProtocolBufferInputArray(KEY_ROW);
		if (rownodes != null) {
			Row[] rowsTemp = new Row[rownodes.length];
			for (int a = 0; a < rownodes.length; a++) {
				rowsTemp[a] = new Row(rownodes[a]);
			}
			rows = rowsTemp;
		}
	}
}
