package se.obvonia.util;

import java.io.Serializable;
import java.util.Date;

/** Interval class.
 * <p>
 * Start and end times will be {@link #NO_START} and {@link #NO_END} by default.  
 * 
 */
public class Interval implements Serializable
{
	/** Marks an interval without a start */
	public static final long NO_START = Long.MIN_VALUE;

	/** Marks an interval without an end */
	public static final long NO_END = Long.MAX_VALUE;
	
	/** The start time */
	private long start = NO_START;
	
	/** The end time */
	private long end = NO_END;
	
	/**
	 * Protocol buffer field numbers for start and end. Changing them makes previously written data
	 * unreadable.
	 */
	private static final int KEY_START = 1;
	private static final int KEY_END = 2;
	
	/** Copies the startTime and endTime from the parameter to the fields
	 * of this object.
	 * @param startTime start time
	 * @param endTime end time 
	 * @see #NO_START
	 * @see #NO_END
	 */
	public Interval (final long startTime, final long endTime)
	{
		this.start = startTime;
		this.end = endTime;
	}

	public Interval (final Date startTime, final Date endTime)
	{
		this.start = startTime.getTime ();
		this.end = endTime.getTime ();
	}

	public Interval (final Interval interval)
	{
		this.start = interval.start;
		this.end = interval.end;
	}
	
	public Interval (final ProtocolBufferInput input)
	{
		// Absent fields read back as the no-start and no-end markers.
		this.start = input.getInt64 (KEY_START, NO_START);
		this.end = input.getInt64 (KEY_END, NO_END);
	}
	
	/** @return a ProtocolBufferOutput representing this object */
	public ProtocolBufferOutput getProtocolBufferOutput ()
	{
		final ProtocolBufferOutput output = new ProtocolBufferOutput ();
		output.write (KEY_START, this.start);
		output.write (KEY_END, this.end);
		
		return output;
	}
	
	/** @return the interval in text format for display purpose */
	public String toIntervalText ()
	{
		return StringUtils.dateToText (this.start, 1422) + " - " +
				StringUtils.dateToText (this.end, 1422);
	}
	
	/** @return the start time */
	public long getStart ()
	{
		return this.start;
	}

	/** @return the start time as a Date */
	public Date getStartDate ()
	{
		return new Date (this.start);
	}
	
	/** @return the end time */
	public long getEnd ()
	{
		return this.end;
	}
	
	/** @return the end time as a Date */
	public Date getEndDate ()
	{
		return new Date (this.end);
	}
	
	/** @return the center of this interval */
	public long getCenter ()
	{
		// Example: start 10 and end 20 give 15.
		return this.start + ((this.end - this.start) / 2);
	}
	
	/** @return the length of the interval, the Interval has both a start and end time for this method to work, otherwise -1 is returned */
	public long getLength ()
	{
		if (!hasStart () || !hasEnd ())
			return -1;

		// The length is inclusive of both ends: start 10 and end 19 give 10.
		return (this.end - this.start) + 1;
	}

	/** @return <code>true</code> if the start time is not {@link #NO_START Interval.NO_START} */
	public boolean hasStart ()
	{
		return this.start != NO_START;
	}
	
	/** @return <code>true</code> if the end time is not {@link #NO_END Interval.NO_END} */
	public boolean hasEnd ()
	{
		return this.end != NO_END;
	}

	/** Checks if the given date is between the start and end time for this Interval
	 * 
	 * @param date The date to test
	 * @return <code>true</code> if date is within the (inclusive) interval
	 */
	public boolean contains (final Date date)
	{
		if (date == null)
			return false;

		return contains (date.getTime ());
	}
	
	/** Checks if the given date is between the start and end time for this Interval
	 * 
	 * @param time The date as a time to test
	 * @return <code>true</code> if date is within the (inclusive) interval
	 */
	public boolean contains (final long time)
	{
		// Both bounds are inclusive.
		return time >= this.start && time <= this.end; 
	}
	
	/** Checks if the given Interval is between or equal to the start and end time for this Interval
	 * 
	 * @param interval The inner Interval to test
	 * @return <code>true</code> if the interval is within the (inclusive) interval
	 */
	public boolean contains (final Interval interval)
	{
		if (interval == null)
			return false;

		// Contained only when both endpoints of the other interval lie inside this one.
		return contains (interval.start) && contains (interval.end); 
	}
	
	/** Finds the union of this interval and the specified interval
	 * 
	 * @param interval The interval used to create the union
	 * @return new Interval representing the union
	 */
	public Interval union (final Interval interval)
	{
		return union (interval.start, interval.end);
	}
	
	public Interval union (final int start, final int end)
	{
		// Multiplying by 1000L widens to long first, so the int arguments cannot overflow: 5
		// becomes 5000.
		return union (start * 1000L, end * 1000L);
	}
	
	/** Finds the union of this interval and the specified interval boundary times
	 * 
	 * @param start Used to create union of this and the specified interval
	 * @param end Used to create union of this and the specified interval
	 * @return new Interval representing the union
	 */
	public Interval union (final long start, final long end)
	{
		// NO_START is the smallest long and NO_END the largest, so min and max keep a missing
		// bound missing.
		return new Interval (Math.min (this.start, start), Math.max (this.end, end));
	}
	
	/** Makes this interval an intersection of this and the specified interval.
	 * 
	 * @param interval The interval used to create the intersection
	 */
	public void intersect (final Interval interval)
	{
		// Mutates this interval. A bound missing here is taken from the other interval; a bound
		// missing on both sides stays missing.
		if (hasStart () && interval.hasStart ())
			this.start = Math.max (this.start, interval.start);
		else if (interval.hasStart ())
			this.start = interval.start;
		
		if (hasEnd () && interval.hasEnd ())
			this.end = Math.min (this.end, interval.end);
		else if (interval.hasEnd ())
			this.end = interval.end;
	}
	
	/** Checks if parameter is an instance of Interval and has same start and end time as this
	 * 
	 * @param object Instance of interval
	 * @return <code>true</code> if the two Interval objects has the same start and end time, <code>false</code> otherwise or if *object* is not an Interval
	 */
	public boolean equals (final Object object)
	{
		if (this == object)
			return true;

		if (!(object instanceof Interval))
			return false;

		final Interval interval = (Interval) object;

		return interval.start == this.start &&
			interval.end == this.end;
	}

	public int hashCode ()
	{
		// Uses the same two fields as equals, so equal intervals hash alike.
		return (int) (this.start ^ this.end);
	}

	/** Converts a time value from one interval to another.
	 * This also assumes that the intervals are both equally divided
	 * over the entire length.  
	 * @param value The value to convert
	 * @param interval_from The from interval
	 * @param interval_to The to interval
	 * @return The converted value.
	 */
	public static long convert (final long value, final Interval interval_from, final Interval interval_to)
	{
		return convert (value, interval_from.start, interval_from.end, interval_to.start, interval_to.end);
	}
	
	/** Converts a time value from one interval to another.
	 * This also assumes that the intervals are both equally divided
	 * over the entire length.  
	 * @param value The value to convert
	 * @param interval_from_start The from interval (start)
	 * @param interval_from_end The from interval (end)
	 * @param interval_to_start The to interval (start)
	 * @param interval_to_end The to interval (end)
	 * @return The converted value.
	 */
	public static long convert (final long value, final long interval_from_start, final long interval_from_end, final long interval_to_start, final long interval_to_end)
	{
		// The ratio is the source length over the target length, both inclusive. Mapping 0..99
		// onto 0..9 gives 100 / 10 = 10, so value 55 maps to 5.5, truncated to 5.
		final double ratio = (((double) (interval_from_end - interval_from_start) + 1.0) / ((double) (interval_to_end - interval_to_start) + 1.0));

		// The cast to long truncates toward zero.
		long trackTime = (long) (((double) (value - interval_from_start) / ratio) + interval_to_start); 

		// Clamp the result to the target interval
		if (ratio < 0)
		{
			if (trackTime > interval_to_start)
				trackTime = interval_to_start;
			if (trackTime < interval_to_end)
				trackTime = interval_to_end;
		}
		else
		{
			if (trackTime < interval_to_start)
				trackTime = interval_to_start;
			if (trackTime > interval_to_end)
				trackTime = interval_to_end;
		}

		return trackTime;
	}

	public static void main (final String[] args)
	{
		convert (21396L, 10000L, 50000L, 255L, 0L);
		System.out.println ();
	}
	
	/** Converts a time value from one interval to another.
	 * This also assumes that the intervals are both equally divided
	 * over the entire length.  
	 * @param value The value to convert
	 * @param interval_from_start The from interval
	 * @param interval_from_end The from interval
	 * @param interval_to_start The to interval
	 * @param interval_to_end The to interval
	 * @return The converted value.
	 */
	public static int convert (final int value, final int interval_from_start, final int interval_from_end, final int interval_to_start, final int interval_to_end)
	{
		// Same mapping in float. Float holds only 24 bits of mantissa, so large int values lose
		// precision.
		final float ratio = ((interval_from_end - interval_from_start + 1.0F) / (interval_to_end - interval_to_start + 1.0F));

		int trackTime = (int) (((float) (value - interval_from_start) / ratio) + interval_to_start); 

		// Clamp the result to the target interval
		if (ratio < 0)
		{
			if (trackTime > interval_to_start)
				trackTime = interval_to_start;
			if (trackTime < interval_to_end)
				trackTime = interval_to_end;
		}
		else
		{
			if (trackTime < interval_to_start)
				trackTime = interval_to_start;
			if (trackTime > interval_to_end)
				trackTime = interval_to_end;
		}

		return trackTime;
	}
}
