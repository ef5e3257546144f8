package se.obvonia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

/** Small helpers shared by the app.
 */
public class XUtils
{
	/** Server time minus phone time, in ms, as last measured by {@link #setServerTime}. */
	private static volatile long serverTimeOffset;

	/** @return the current time, corrected to the server's clock */
	public static long getTime ()
	{
		return System.currentTimeMillis () + serverTimeOffset;
	}

	/** @return a Calendar set to {@link #getTime()} */
	public static Calendar getCalendar ()
	{
		final Calendar calendar = Calendar.getInstance ();
		calendar.setTimeInMillis (getTime ());
		return calendar;
	}

	/** Takes the server's time from a reply to a request sent at the phone time start; the reply is taken to be made halfway through the round trip. */
	public static void setServerTime (final long serverTime, final long start)
	{
		final long now = System.currentTimeMillis ();
		serverTimeOffset = serverTime - (start + (now - start) / 2);
	}

	/** Null-safe equals. */
	public static boolean equals (final Object a, final Object b)
	{
		return a == null ? b == null : a.equals (b);
	}

	public static boolean equals (final byte[] a, final byte[] b)
	{
		return Arrays.equals (a, b);
	}

	public static boolean equals (final int[] a, final int[] b)
	{
		return Arrays.equals (a, b);
	}

	public static int countOneBits (final int value)
	{
		return Integer.bitCount (value);
	}

	public static void addAll (final Vector vector, final Object[] items)
	{
		for (final Object item : items)
			vector.addElement (item);
	}

	public static byte[] SHA1Encode (final byte[] data)
	{
		try
		{
			return MessageDigest.getInstance ("SHA-1").digest (data);
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new IllegalStateException (e);
		}
	}

	/** Reads ARGB colours (S32 each) to the end of the input. Entries the input does not hold are taken from defaults. */
	public static int[] readColors (final ByteArrayInput in, final int[] defaults)
	{
		final Vector<Integer> read = new Vector<Integer> ();
		while (in.remaining () >= 4)
			read.addElement (in.readS32 ());

		final int[] r = new int [Math.max (read.size (), defaults.length)];
		for (int i = 0; i < r.length; i++)
			r[i] = i < read.size () ? read.elementAt (i) : defaults[i];

		return r;
	}

	public static void writeColors (final ByteArrayOutput out, final int[] colors)
	{
		for (final int color : colors)
			out.writeS32 (color);
	}

	private XUtils ()
	{
	}
}
