/*
 * Checks Interval's arithmetic with open ends (NO_START, NO_END), its protocol buffer form, and
 * its text form.
 */
package se.obvonia.util;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

/** U4: Interval rules. */
public class IntervalTest
{
	@Test
	public void unionIntersectContainsLength ()
	{
		final Interval a = new Interval (10, 20);
		assertEquals (new Interval (5, 20), a.union (new Interval (5, 15)));
		assertEquals (new Interval (10, 3000), a.union (1, 3));
		// An open end on either side stays open in the union.
		assertEquals (new Interval (Interval.NO_START, 20), a.union (new Interval (Interval.NO_START, 15)));
		assertEquals (new Interval (10, Interval.NO_END), a.union (new Interval (15, Interval.NO_END)));
		assertTrue (new Interval (Interval.NO_START, Interval.NO_END).contains (5));
		assertTrue (new Interval (10, Interval.NO_END).contains (new Interval (12, 25)));
		// Both ends count: 20 - 10 + 1 = 11; an interval with an open end reports -1.
		assertEquals (11, a.getLength ());
		assertEquals (-1, new Interval (10, Interval.NO_END).getLength ());
		assertTrue (a.contains (10) && a.contains (20) && !a.contains (21));
		assertTrue (a.contains (new Interval (12, 18)));
		assertFalse (a.contains (new Interval (12, 25)));

		final Interval b = new Interval (15, Interval.NO_END);
		// intersect changes b in place rather than returning a new interval.
		b.intersect (a);
		assertEquals (new Interval (15, 20), b);
		final Interval open = new Interval (Interval.NO_START, Interval.NO_END);
		open.intersect (new Interval (Interval.NO_START, 7));
		assertEquals (new Interval (Interval.NO_START, 7), open);
	}

	@Test
	public void protocolBufferRoundTrip ()
	{
		final Interval a = new Interval (1700000000000L, 1700003600000L);
		assertEquals (a, new Interval (new ProtocolBufferInput (a.getProtocolBufferOutput ().toByteArray ())));
		// An empty message holds neither field, so it reads as an interval open at both ends.
		final Interval open = new Interval (new ProtocolBufferInput (new byte[0]));
		assertFalse (open.hasStart () || open.hasEnd ());
	}

	@Test
	public void intervalTextIsInMilliseconds ()
	{
		final Calendar c = Calendar.getInstance ();
		// clear zeroes the milliseconds so the text shows whole seconds, and the same default time
		// zone is used to build and to format.
		c.clear ();
		c.set (2024, Calendar.MAY, 1, 12, 30, 5);
		final long start = c.getTimeInMillis ();
		assertEquals ("2024-05-01 12:30:05 - 2024-05-01 13:30:05", new Interval (start, start + 3600000).toIntervalText ());
	}
}
