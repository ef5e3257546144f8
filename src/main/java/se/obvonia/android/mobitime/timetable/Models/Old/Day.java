package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;

/**
 * 
 * @association 1..* Row
 */
public class Day implements Serializable {
	private static final long serialVersionUID = -788628674011815972L;
	
	protected static final int[] DAY_IDS = new int[] { 
				R.string.tr_16_161, // Mon
				R.string.tr_16_162, // Tue 
				R.string.tr_16_163, // Wed 
				R.string.tr_16_164, // Thu 
				R.string.tr_16_165, // Fri 
				R.string.tr_16_166, // Sat 
				R.string.tr_16_167  // Sun
	};

	
	/**
	 * Builds a day label from a weekday bitmask: a single day, a range
	 * "first-last" for consecutive days, otherwise a comma separated list.
	 */
	public static String getDayName(int mask) {
		int i, bit, startDay, endDay, t;
		String dayname;
		// Bit 0 is Monday, following DAY_IDS order, and only the low seven bits are read. Example:
		// 0x1F gives mon-fri, 0x05 gives mon, wed, and 0 gives an empty string.
		int f = 0x0001;
		boolean on = false;
		startDay = endDay = -1;
		for (i = 0; i < 7; i++) {
			t = mask & f;
			bit = (t != 0) ? 1 : 0; // 1 if specific bit on
			if(startDay == -1 && bit == 1) {
				startDay = endDay = i; // first occurrence of bits on
			} else if (bit == 1){
				// a day after a gap: not a single range
				if(on) {
					// Resetting startDay sends any mask with a gap to the list branch below.
					startDay = -1;
					break;
				}  
				endDay = i; // since we havent had a zero yet
			} else if (endDay != -1) {
				// gap after the first run of days
				on = true;
			}
			f <<= 1;
		}
		if(startDay != -1 && endDay != -1)
			if(startDay == endDay)
				dayname = MobiTimeApplication.instance.getString(DAY_IDS[startDay]).toLowerCase();
			else dayname = MobiTimeApplication.instance.getString(DAY_IDS[startDay]).toLowerCase() + "-" + 
				MobiTimeApplication.instance.getString(DAY_IDS[endDay]).toLowerCase();
		else {
			StringBuffer ret = new StringBuffer();
			f = 0x0001;
			for(i = 0; i <  DAY_IDS.length; i++) {
				if((mask & f) != 0) {
					if(ret.length() > 0)
						ret.append(", ");
					ret.append(MobiTimeApplication.instance
							.getString(DAY_IDS[i]));
				}
				f <<= 1;
			}
			dayname = ret.toString().toLowerCase();
		}
		return dayname;
	}
	
	public String name;
	public byte days;
	public byte[] rowsin;
	public Row[] rows;
	

	public Day() {
		
	}
	
	public Day(ByteArrayInput in) {
		name = in.readString();
		days = (byte)in.readU8();
		try {
			// If this throws, the name read from the stream is kept; otherwise it is replaced.
			// Bits above the seventh are ignored.
			name = getDayName(days);
		} catch (Exception e) {
		}
		// The row bytes are stored as read, without decoding.
		rowsin = in.readByteArray();
	}
}
