/*
 * Formats times, durations and fixed-point amounts, converts hex, splits and joins strings, and
 * URL-encodes text. Dates and durations are built part by part, according to the bit flags. Each
 * part goes through the private append helper, which adds a separator only after the first part
 * and zero-pads the number.
 */
package se.obvonia.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/** String helpers.
 */
public class StringUtils
{
	/** Flags of {@link #dateToText(long, int)}: which parts of the date and time are written; DAYS is for {@link #durationToText}. */
	public static final int SECONDS = 2, HOURS = 4, MINUTES = 8, DAY = 128, MONTH = 256, YEAR = 1024, DAYS = 2048;

	/** @return the local time ms as text with the parts the flags name, such as "2024-05-01 12:30" for YEAR|MONTH|DAY|HOURS|MINUTES */
	public static String dateToText (final long ms, final int flags)
	{
		// Calendar.getInstance uses the default time zone.
		final Calendar calendar = Calendar.getInstance ();
		calendar.setTimeInMillis (ms);
		return dateToText (calendar, flags);
	}

	/** As {@link #dateToText(long, int)}, in the time zone. */
	public static String dateToText (final long ms, final int flags, final TimeZone timeZone)
	{
		final Calendar calendar = Calendar.getInstance (timeZone);
		calendar.setTimeInMillis (ms);
		return dateToText (calendar, flags);
	}

	/**
	 * @return the duration ms as text with the parts the flags name: with DAYS the whole days come
	 * first ("1d 02:03:04"), otherwise the hours count them (26:03:04)
	 */
	public static String durationToText (final long ms, final int flags)
	{
		// Milliseconds below a whole second are dropped: 1999 ms counts as 1 s.
		long s = ms / 1000;
		final StringBuilder sb = new StringBuilder ();
		// Days are split off only when there is at least one whole day, so a shorter duration has
		// no "0d". For example, 93784000 ms with DAYS|HOURS|MINUTES|SECONDS gives "1d", then 7384
		// s are left, giving " 02", ":03", ":04".
		if ((flags & DAYS) != 0 && s >= 86400)
		{
			sb.append (s / 86400).append ('d');
			s %= 86400;
		}
		if ((flags & HOURS) != 0)
		{
			// Without HOURS, the minutes that follow count whole hours too: 3700 s with only
			// MINUTES gives "61".
			append (sb, " ", (int) (s / 3600), 2);
			s %= 3600;
		}
		if ((flags & MINUTES) != 0)
		{
			append (sb, ":", (int) (s / 60), 2);
			s %= 60;
		}
		if ((flags & SECONDS) != 0)
			append (sb, ":", (int) s, 2);

		return sb.toString ();
	}

	public static String dateToText (final Calendar calendar, final int flags)
	{
		final StringBuilder sb = new StringBuilder ();
		if ((flags & YEAR) != 0)
			append (sb, "", calendar.get (Calendar.YEAR), 4);
		// Calendar months start at 0, so 1 is added to give 1 to 12.
		if ((flags & MONTH) != 0)
			append (sb, "-", calendar.get (Calendar.MONTH) + 1, 2);
		if ((flags & DAY) != 0)
			append (sb, "-", calendar.get (Calendar.DAY_OF_MONTH), 2);
		if ((flags & HOURS) != 0)
			append (sb, " ", calendar.get (Calendar.HOUR_OF_DAY), 2);
		if ((flags & MINUTES) != 0)
			append (sb, ":", calendar.get (Calendar.MINUTE), 2);
		if ((flags & SECONDS) != 0)
			append (sb, ":", calendar.get (Calendar.SECOND), 2);

		return sb.toString ();
	}

	/** Appends the separator unless sb is empty, then the value zero-padded to digits. */
	private static void append (final StringBuilder sb, final String separator, final int value, final int digits)
	{
		// The first part written gets no separator, so MONTH alone gives "05".
		if (sb.length () > 0)
			sb.append (separator);
		final String s = Integer.toString (value);
		// This only pads to the digit count; longer numbers are kept whole, so 123 hours stays
		// "123".
		for (int i = s.length (); i < digits; i++)
			sb.append ('0');
		sb.append (s);
	}

	/** @return the amount in hundredths (or other decimals) as text: 1250 with 2 decimals gives "12.50" */
	public static String toString (final long amount, final int decimals)
	{
		if (decimals <= 0)
			return Long.toString (amount);

		final StringBuilder sb = new StringBuilder (Long.toString (Math.abs (amount)));
		// Zeros are added so that at least one digit stays before the point. For example, 5 with 2
		// decimals becomes "005" and then "0.05", and -5 becomes "-0.05".
		while (sb.length () <= decimals)
			sb.insert (0, '0');
		sb.insert (sb.length () - decimals, '.');
		if (amount < 0)
			sb.insert (0, '-');

		return sb.toString ();
	}

	public static String hexEncode (final byte[] data)
	{
		return hexEncode (data, 0, data.length);
	}

	public static String hexEncode (final byte[] data, final int off, final int len)
	{
		final String digits = "0123456789abcdef";
		final StringBuilder sb = new StringBuilder (len * 2);
		for (int i = off; i < off + len; i++)
		{
			// The mask keeps just the high nibble of a sign-extended negative byte: 0xAB gives 'a'
			// and then 'b'.
			sb.append (digits.charAt ((data[i] >> 4) & 0xf));
			sb.append (digits.charAt (data[i] & 0xf));
		}

		return sb.toString ();
	}

	/** @return the bytes of an even-length hex text; other text throws IllegalArgumentException */
	public static byte[] hexDecode (final String hex)
	{
		if (hex.length () % 2 != 0)
			throw new IllegalArgumentException ("Odd hex length");

		final byte[] r = new byte [hex.length () / 2];
		for (int i = 0; i < r.length; i++)
		{
			// Character.digit accepts both upper- and lower-case hex digits.
			final int hi = Character.digit (hex.charAt (2 * i), 16);
			final int lo = Character.digit (hex.charAt (2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException ("Invalid hex: " + hex);
			r[i] = (byte) ((hi << 4) | lo);
		}

		return r;
	}

	public static String[] split (final String s, final char separator)
	{
		return split (s, separator, Integer.MAX_VALUE);
	}

	/** @return at most max parts; the last part keeps the rest, separators included: split ("a:b:c", ':', 2) gives {"a", "b:c"} */
	public static String[] split (final String s, final char separator, final int max)
	{
		final Vector<String> parts = new Vector<String> ();
		int start = 0;
		// The loop stops after max - 1 parts, so that the last part holds the rest. A max of 1
		// returns the whole string. "a:" gives {"a", ""}, and an empty string gives {""}.
		while (parts.size () < max - 1)
		{
			final int i = s.indexOf (separator, start);
			if (i < 0)
				break;
			parts.addElement (s.substring (start, i));
			start = i + 1;
		}
		parts.addElement (s.substring (start));

		return parts.toArray (new String [parts.size ()]);
	}

	/** @return the items' texts with the separator between them: join ({"a", "b"}, ", ") gives "a, b" */
	public static String join (final Object[] items, final String separator)
	{
		final StringBuilder sb = new StringBuilder ();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
				sb.append (separator);
			// StringBuilder.append writes a null item as "null".
			sb.append (items[i]);
		}

		return sb.toString ();
	}

	/** @return the values with the separator between them: join ({1, 2}, ',') gives "1,2" */
	public static String join (final int[] values, final char separator)
	{
		final StringBuilder sb = new StringBuilder ();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				sb.append (separator);
			sb.append (values [i]);
		}
		return sb.toString ();
	}

	/** URL-encodes the text as UTF-8; null gives "". */
	public static String urlEncode (final String s)
	{
		if (s == null)
			return "";
		try
		{
			// URLEncoder writes spaces as '+'.
			return URLEncoder.encode (s, "UTF-8");
		}
		catch (final UnsupportedEncodingException e)
		{
			// Every Java platform is required to support UTF-8, so this exception is only wrapped,
			// not handled.
			throw new IllegalStateException (e);
		}
	}

	private StringUtils ()
	{
	}
}
