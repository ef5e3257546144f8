/*
 * Decodes one hour of stop departures, a packed hour followed by StopTime entries until the input
 * is exhausted, and provides a comparator that sorts rows by ascending hour.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import java.util.Comparator;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;

public class StopRow {
	
	public byte 	hour;
	public StopTime[] times;
    
	public StopRow() {
		
	}
	
    public StopRow(ByteArrayInput in)
	{
		hour = (byte)in.readUPacked();
        Vector timev = new Vector();
        while(in.remaining() > 0) {
        	timev.addElement(StopTime.readTime(in));
        }
        times = new StopTime[timev.size()];
        timev.copyInto(times);
    }
	public static class StopRowComparator implements Comparator<StopRow>{

		@Override
		public int compare(StopRow lhs, StopRow rhs) {
			// The subtraction cannot overflow, because both operands are bytes widened to int.
			return lhs.hour - rhs.hour;
		}
	}
}
