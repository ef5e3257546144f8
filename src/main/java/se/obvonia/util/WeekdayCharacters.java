/*
 * Turns a seven-bit day mask into a string of day digits, through one shared instance.
 */
package se.obvonia.util;

/** Short day marks for day masks: bit 0 is Monday ("1") and bit 6 Sunday ("7").
 */
public class WeekdayCharacters
{
	private static final WeekdayCharacters INSTANCE = new WeekdayCharacters ();

	private static final String MARKS = "1234567";

	public static WeekdayCharacters getInstance ()
	{
		return INSTANCE;
	}

	/** @return the marks of the days set in the mask, in week order; "12345" for Monday to Friday */
	public String getWeekdayNames (final byte mask)
	{
		final StringBuilder sb = new StringBuilder ();
		// Bits above bit 6 are ignored. For example, mask 0x41 gives "17", which is Monday and
		// Sunday.
		for (int i = 0; i < 7; i++)
			if ((mask & (1 << i)) != 0)
				sb.append (MARKS.charAt (i));

		return sb.toString ();
	}

	private WeekdayCharacters ()
	{
	}
}
