/*
 * Decodes one timetable row: a packed flag word whose two low bits say whether a day mask and a
 * line-number index follow it, then times until the input runs out.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;

/**
 * 
 * @association 1..* Time
 */
public class Row implements Serializable {
	private static final long serialVersionUID = -5743007590186478967L;
	
	public static final int NOTE_DAYS 		= 1 << 0; // bitmask with day ref
	public static final int NOTE_LINENO		= 1 << 1; // line number index follows
	
	public int notes; // bitmask
	public byte days; // bitmask
	public byte lineno; // line number index, -1 if none
	public Object[] times;
	
	public Row() {
		
	}
	
	public Row(ByteArrayInput in) {
		notes = in.readUPacked();
		if((notes & NOTE_DAYS) != 0)
            days = (byte)in.readU8();
        if((notes & NOTE_LINENO) != 0) {
            lineno = (byte)in.readUPacked();
        } else lineno = -1;
        // Shifting off the two flag bits leaves only the note bitmask; for example, packed 13
        // (binary 1101) reads a day byte, sets lineno to -1 and leaves notes as 3.
        notes >>= 2;
        Vector timev = new Vector();
        while(in.remaining() > 0) {
        	timev.addElement(Time.readTime(in));
        }
        times = new Object[timev.size()];
        timev.copyInto(times);
	}
}
