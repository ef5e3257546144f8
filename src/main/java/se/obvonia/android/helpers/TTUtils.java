package se.obvonia.android.helpers;

import se.obvonia.android.mobitime.timetable.Models.Direction;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.android.mobitime.timetable.Models.Stop;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.Timetable;
import se.obvonia.android.mobitime.timetable.stoptimetable.Models.StopTimetable;

public class TTUtils {
	
	/**
	 * Compared byte by byte against String.getBytes() of note ids and of each comma-separated
	 * token.
	 */
	public static final byte[] WHELLCHAIR_CODE = { (byte) 0xe2, (byte) 0x99,(byte) 0xbf };;
	public static final String WHELLCHAIR_CODE_CHAR = ((char)9855) + "";
	
	/**
	 * Counts the occurences of a given character in a string
	 * 
	 * @param str
	 * @param c
	 * @return
	 */
	public static int countOccurenses(String str, char c) {
		// str must not be null.
		int n = 0;
		for (int i=str.length()-1; i>=0; i--) {
			if (str.charAt(i) == c) 
				n ++; 
		}
		return n;
	}
	
	/**
	 * Checks if the string contains a wheelchair code.
	 * 
	 * @param str
	 * @return
	 */
	public static boolean containsWheelChair(String str) {
		if (str == null) return false;
		
		int d = 0; 
		byte[] a;
		byte[] b = WHELLCHAIR_CODE;
		// There is one more token than there are commas, e.g. "a,b,c" gives 3. An empty string
		// still gives one empty token, which never matches.
		int length = countOccurenses(str, ',') + 1;
		
		for (int n=0; n<length; n++) {
			if ((d = str.indexOf(",")) != -1) {
				String value = str.substring(0, d);
				str = str.substring(d + 1);
				a = value.getBytes();
			} else {
				a = str.getBytes();
			}
			
			if (a != null && a.length == b.length) {
				int x = 0;
				try {
					// This loop ends only through the index exception. At that point x equals the
					// length when every byte matched.
					for (int i=0; ; i++) {
						if (a[i] == b[i]) x ++; 
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					if (x == a.length)
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if the note contains a wheelchair code.
	 * 
	 * @param note
	 * @return
	 */
	public static boolean containsWheelChair(Note note) {
		if (note == null) return false;
		if (note.id == null) return false;
		
		byte[] b = WHELLCHAIR_CODE;
		byte[] a = note.id.getBytes();
		
		if (a.length != b.length) return false;
		
		int x = 0;
		try {
			for (int i=0; ; i++) {
				if (a[i] == b[i]) x ++; 
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			if (x == a.length)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Removes the wheelchair code string from a given string.
	 * 
	 * @param str
	 * @return
	 */
	public static String removeWheelChairFrom(String str) {
		if (str == null) return str;
		
		int d = str.indexOf(WHELLCHAIR_CODE_CHAR);
		
		if (d != -1) {
			// Only the first occurrence is removed, and only one char wide. After that, at most
			// one comma cleanup runs: "X,a" becomes "a", "a,X" becomes "a", and "a,X,b" becomes
			// "a,b" through the ",," replace.
			str = (str.substring(0, d) + str.substring(d + 1));
			
			if (str.length() > 0) {
				if (str.charAt(0) == ',') {
					str = str.substring(1);
					
				} else if (str.charAt(str.length() - 1) == ',') {
					str = str.substring(0, str.length() - 1);
					
				} else {
					str = str.replace(",,", ",");
				}
			}
		}
		
		return str;
	}
	
	/**
	 * Returns the note ids selected by the direction and stop flags, as well as stop notes, as text.
	 * 
	 * @param directionFlags
	 * @param stopFlags
	 * @param directionNotes
	 * @param stop
	 * @return
	 */
	public static String getNotesAsText(int directionFlags, int stopFlags, Note[] directionNotes, Stop stop) {
		StringBuffer s = null;
		
		// Direction notes come first, and stop notes are appended to the same buffer. The result
		// is "" when neither call produced a buffer.
		s = StopTimetable.getNoteIDsStringBuffer(directionNotes, directionFlags, true, s);
		
		if (stop != null) {
			s = StopTimetable.getNoteIDsStringBuffer(stop.notes, stopFlags, true, s);
		}
		
		if (s != null) 
			return s.toString();
		
		return "";
	}
	
	public static int fillNotes(Note[] dest, int destpos, int flags, Note[] src) {
		if (src == null || flags == 0) return destpos;
		
		// Bit n of flags selects src[n]. Example: flags 5 (binary 101) with three notes copies
		// src[0] and src[2] and returns destpos + 2. After 32 shifts the mask becomes 0, so
		// entries past index 31 are never copied.
		int shift = 1;
		// The loop ends at the first index past the end of src or of dest. If dest runs out of
		// room, copying stops early.
		try {
			for (int n=0; ; n++) {
				Note item = src[n];
				if ((flags & shift) != 0) {
					dest[destpos ++] = item;
				}
				shift <<= 1;
			}
		} catch (ArrayIndexOutOfBoundsException e) {}
		
		return destpos;
	}
	
	/**
	 * Calculates an scroll index for a Timetable instance.
	 * 
	 * @param prefs
	 * @param timetable
	 * @return
	 */
	public static boolean createScrollSize(TimeTablePreferences prefs, Timetable timetable) {
		// This is the total of daytypes across all directions, e.g. 3 + 4 gives 7. A null
		// timetable or null directions leaves the sum at whatever was counted so far.
		int size = 0;
		
		try {
			Direction[] directions = timetable.directions;
			for (int index=0; ; index++) {
				size += directions[index].daytypes.length;
			}
		} catch (Exception e) {}
		
	    // Returns true only when a new zeroed array replaced the old one, which discards stored
	    // positions.
	    if (prefs.scroll == null || prefs.scroll.length != size) {
	    	prefs.scroll = new byte[size];
	    	return true;
	    }
	    
	    return false;
	}
}
