/*
 * Decodes one timetable direction from a length-prefixed binary stream, in a fixed order: a
 * heading string, a block of column strings, an optional block of notes, then one length-prefixed
 * day block for each entry left. Each block is read to its end with a remaining() loop, so the
 * reading order must match how the data was written.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;

/**
 * 
 * @association 1..* Day
 * @composition 1..* Note
 */
public class Direction implements Serializable {
	private static final long serialVersionUID = -5108159395303003758L;
	
	public String head;
	public String[] cols;
	public Note[] notes;
	public Day[] days;
	
	public Direction() {
		
	}
	
	public Direction(ByteArrayInput in) {
		head = in.readPCountedString();
		
		Vector colv = new Vector();
        ByteArrayInput inp = in.readPCountedByteArrayInput();
        while(inp.remaining() > 0) {
           colv.addElement(inp.readPCountedString());
        }
        cols = new String[colv.size()];
        colv.copyInto(cols);
        
        inp = in.readPCountedByteArrayInput();
        if(inp != null) {
	        // A null notes block skips this whole step and leaves notes null rather than an empty
	        // array.
	        Vector notelst = new Vector();
	        while(inp.remaining() > 0) {
	        	notelst.addElement(new Note(inp));
	        }
	        notes = new Note[notelst.size()];
	        notelst.copyInto(notes);
        }
        
        Vector d = new Vector();
        // Every byte after the notes is treated as day blocks; Day only keeps the name, mask and
        // raw row bytes, so rows stays unparsed here.
        while(in.remaining() > 0) {
        	ByteArrayInput day = in.readPCountedByteArrayInput();
        	d.addElement(new Day(day));
        }
        days = new Day[d.size()];
        d.copyInto(days);
	}
}
