/*
 * Parses a compressed binary timetable into display settings and directions. The constructor
 * uncompresses the input, rejects any version other than VERSION, reads the name and skips one
 * packed value. It then walks an optional block of keyed, length-prefixed sections that fill in
 * line numbers, region, flags, day limit, checksum, validity texts and dates, colors and per-day
 * colors. Everything after that block is read as Direction blocks, and getValidText builds a label
 * from whichever validity texts were found.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.XUtils;

public class TimeTable implements Serializable {
	private static final long serialVersionUID = -4363305470882152569L;
	
	public static final int COLOR_BACKGROUND	= 0; // background
	public static final int COLOR_TEXT			= 1; // text color
	public static final int COLOR_HEADER1		= 2; // header
	public static final int COLOR_HEADER2		= 3; // header text
	public static final int COLOR_TABLEHEADER1	= 4; // table header row
	public static final int COLOR_TABLELINE		= 5; // base stroke
	public static final int COLOR_PASSED		= 6; // passed
	public static final int COLOR_TIMENOTE		= 7; // highlighed time text
	public static final int COLOR_TABLEHEADER2	= 8; // lighter table header
	public static final int COLOR_HEADERTEXT	= 9; // header text

	public static final byte TYPE_STAD 			= 0; 
	public static final byte TYPE_LAND 			= 1;
	public static final byte TYPE_EXPRESS 		= 2;
	public static final byte TYPE_SPAR 			= 3;
	public static final byte TYPE_TAG 			= 4;
	public static final byte TYPE_SERVICE 		= 5;
	
	public static final byte FLAG_ORIENTATION				= 1 << 0;
	public static final byte FLAG_SHOW_DAYS					= 1 << 1;
	public static final byte FLAG_BOLD_TIMING_POINTS		= 1 << 2;

	public static final byte KEY_COLORS_OLD					= 0;
	public static final byte KEY_LINENOS					= 1;
	public static final byte KEY_VALID_FROM					= 2;
	public static final byte KEY_VALID_TO					= 3;
	public static final byte KEY_REGION						= 4;
	public static final byte KEY_FLAGS 						= 5;
	public static final byte KEY_DAYLIMIT					= 6;
	public static final byte KEY_CHECKSUM					= 9;

	public static final byte KEY_VALID_TEXT					= 10;
	public static final byte KEY_VALID						= 11;
	public static final byte KEY_COLORS						= 12;
	public static final byte KEY_DAYCOLORS					= 13;
	
	public static final byte VERSION			= 3;
	public static final int DAYLIMIT			= 210;
	
	public static final String KEY_RESOURCE_ID = "key_resource_id";

	public static final String EXTRA_DAY = "key_day";
	public static final String EXTRA_DIRECTION = "key_direction";
	public static final String EXTRA_SELECTED_LINE = "key_selected_line";
	public static final String EXTRA_STARTED_FROM_STOPTT = "key_started_from_stoptt";
	public static final String EXTRA_STOP_AREA_ID = "key_stop_area_id";
	public static final String EXTRA_TIME = "key_time";
	public static final String EXTRA_TIMETABLE = "key_timetable";
	public static final String EXTRA_TITLE = "key_title";
	public static final String EXTRA_USE_CONTINENTAL = "key_use_continental";
	
	public static final byte[] EMPTY_CHECKSUM = new byte[0];
	public static final int[] COLORS_DEFAULT = new int[] { 
		0xffffffff, 0xff000000,  
		0xffd1d1d1, // header1
		0xff939393, // header2
		0xffeeeeee, 
		0xffbbbbbb, 
		0xffdddddd, 
		0xff800000, 
		0xffeeeeee, 
		0xff000000
	};
	/**
	 * Starts as a reference to the shared COLORS_DEFAULT array, not a copy, until a KEY_COLORS
	 * section replaces it.
	 */
	public int[] 				colors = TimeTable.COLORS_DEFAULT;
	/**
	 * Stays -1 when no KEY_REGION section is read.
	 */
	public int					region = -1;
	public int					flags = 0;
	public short daylimit 		= DAYLIMIT;
	public byte[] 				checksum;
	public String 				name;
	public long 				validfrom;
	public long 				validto;
	public String 				validFromText;
	public String 				validToText;
	public String 				validtext;
	public Direction[] 			directions;
	public String[] 			linenos;

	// array with displayable days
	public byte[]				days;
	/**
	 * Runs parallel to days: daycolors[i] is the color table for day byte days[i]. Both stay null
	 * unless a KEY_DAYCOLORS section is present.
	 */
	public int[][] 				daycolors;
	
	
	public TimeTable() {
		
	}
	
	public TimeTable(final byte[] transit) throws IOException {
		ByteArrayInput in = new ByteArrayInput(IOUtils.uncompress(transit));
		int version = in.readUPacked();
		// A version mismatch fails before any field is read, with a localized message that carries
		// the version found.
		if(version != VERSION) {
			throw new IllegalArgumentException(
					String.format(MobiTimeApplication.instance
							.getString(R.string.tr_16_7), 
							String.valueOf(version)));
		}
		name = in.readString();
		
		
		// Read only to move the stream past this value.
		in.readUPacked(); // ignored
		
        // The keyed block is optional: when it is null, every field keeps its initializer default.
        ByteArrayInput fin = in.readPCountedByteArrayInput();
        if(fin != null) {
        	while(fin.remaining() > 0) {
        		int f = fin.readUPacked();
        		// Each entry is a packed key followed by its own length-prefixed body, so keys
        		// with no branch here, such as KEY_COLORS_OLD, are passed over just by leaving
        		// finx unread.
        		ByteArrayInput finx = fin.readPCountedByteArrayInput();
        		if(f == KEY_LINENOS) {
        			Vector linenov = new Vector();
        			while(finx.remaining() > 0) {
        				linenov.addElement(finx.readString());
        			}
        			linenos = new String[linenov.size()];
        			linenov.copyInto(linenos);
        		} else if(f == KEY_REGION) {
        			region = finx.readUPacked();
        		} else if(f == KEY_FLAGS) {
        			flags = finx.readUPacked();
        		} else if(f == KEY_DAYLIMIT) {
        			daylimit = (short)finx.readS16();
        		} else if(f == KEY_CHECKSUM) {
        			checksum = finx.getArray();
        		} else if(f == KEY_VALID_FROM) {
        			validFromText = ByteArrayInput.getString(finx.readByteArray());
        		} else if(f == KEY_VALID_TO) {
        			validToText = ByteArrayInput.getString(finx.readByteArray());
        		} else if(f == KEY_VALID_TEXT) {
        			validtext = ByteArrayInput.getString(finx.readByteArray());
        		} else if(f == KEY_VALID) {
        			// Two unsigned 32-bit second counts are turned into milliseconds by a long
        			// multiply, for example 1000000 becomes 1000000000.
        			validfrom = finx.readU32() * 1000L;
        			validto = finx.readU32() * 1000L;
        		} else if(f == KEY_COLORS) {
        			colors = XUtils.readColors(finx, TimeTable.COLORS_DEFAULT);
        		} else if(f == KEY_DAYCOLORS) {
        			// Only seven day bytes fit in daysBuffer. On an eighth entry the array store
        			// throws, and the catch ends the loop while keeping the entries already
        			// collected.
        			byte daysBuffer[] = new byte[7];
        			Vector tempDaycolors = new Vector();
        			int index = 0;
        			try {
        				while(finx.remaining() > 0) {
        					daysBuffer[index] = (byte)finx.readU8();
        					tempDaycolors.addElement(XUtils.readColors(
        							finx.readPCountedByteArrayInput(), 
        							TimeTable.COLORS_DEFAULT));
        					index++;
        				}
        			} catch(IndexOutOfBoundsException e) {
        				// more than seven day entries: keep the first ones
        			}
        			// Both arrays are sized by the number of color tables read, so they stay the
        			// same length; for example, three entries copy daysBuffer[0..2] into days.
        			days = new byte[tempDaycolors.size()];
        			System.arraycopy(daysBuffer, 0, days, 0, tempDaycolors.size());
        			daycolors = new int[tempDaycolors.size()][];
        			tempDaycolors.copyInto(daycolors);
        		}
        	}
        }
        Vector dirv = new Vector();
        // All input left after the keyed block is taken as Direction blocks, one per length
        // prefix.
        while(in.remaining() > 0) {
        	ByteArrayInput dx = in.readPCountedByteArrayInput();
        	dirv.addElement(new Direction(dx));
        }
        directions = new Direction[dirv.size()];
        dirv.copyInto(directions);
	}

	/**
	 * Prefers the localized from/to label, which needs both texts, then falls back to the free
	 * validity text, and returns null when neither was read.
	 */
	public String getValidText() {
		if(validFromText != null && 
		   validToText != null)
			return String.format(MobiTimeApplication.instance.getString(
						R.string.tr_16_291), validFromText, validToText);
		else if(validtext != null)
			return validtext;
		return null;
	}
}
