/*
 * Holds one validity interval of a deviation as start and end times in milliseconds, which are
 * stored as whole seconds in the serialized form. The reading constructor multiplies by 1000 and
 * getProtocolBufferOutput divides by 1000, so sub-second parts are lost on write. getScopeString
 * and toString format the pair for display.
 */
package se.obvonia.android.mobitime.Deviations.Models;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.Serializable;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

public class DeviationScope  implements Serializable {
		public static final int KEY_STARTTIME = 2;
		public static final int KEY_ENDTIME = 3;
		
		public long			starttime;
		public long			endtime;
		
	    public DeviationScope(){
	    	
	    }
	    
	    public DeviationScope(ProtocolBufferInput pb) {
	    	// A missing key gives 0 ms. For example, a stored 1000 s becomes 1000000 ms.
	    	starttime = pb.getInt64(KEY_STARTTIME, 0L) * 1000L;
	    	endtime = pb.getInt64(KEY_ENDTIME, 0L) * 1000L;	    	
	    }
	    
	    public ProtocolBufferOutput getProtocolBufferOutput() {
	    	ProtocolBufferOutput pb = new ProtocolBufferOutput();
	    	// Integer division truncates, so 1500 ms is written as 1 s.
	    	pb.write(KEY_STARTTIME, starttime / 1000);
	    	pb.write(KEY_ENDTIME, endtime / 1000);
	    	return pb;
	    }
	    
	    public String getScopeString() {
	    	return StringUtils.dateToText(starttime, StringUtils.YEAR | StringUtils.MONTH | StringUtils.DAY) + "-" + StringUtils.dateToText(endtime, StringUtils.YEAR | StringUtils.MONTH | StringUtils.DAY);
	    	
	    }
		
		@Override
		public String toString() {					
			
			// Requires MobiTimeApplication.instance to be set so a Context is available for
			// formatting.
			Context ctx = MobiTimeApplication.instance.getBaseContext();
			return "{starttime=" + DateUtils.formatDateTime(ctx, starttime, DateUtils.FORMAT_ABBREV_ALL)
	    			+ ", endtime=" + DateUtils.formatDateTime(ctx, endtime, DateUtils.FORMAT_ABBREV_ALL)
	    			+ "}";
	    }    
}
