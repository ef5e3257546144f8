/*
 * Prints messages to standard error, each prefixed by the logger's name. A throwable logged at a
 * level above 3 gets a warning tag and its stack trace; at lower levels only its text is printed.
 */
package se.obvonia.util;

/** A named logger writing to standard error. Levels above 3 are logged as warnings.
 */
public class Logger
{
	private final String name;

	public Logger (final String name)
	{
		this.name = name;
	}

	public void log (final String message)
	{
		System.err.println (this.name + ": " + message);
	}

	public void debug (final String message)
	{
		System.err.println (this.name + " [debug]: " + message);
	}

	public void log (final Throwable t)
	{
		// Level 0 prints only the throwable's text, with no stack trace.
		log (t, 0);
	}

	public void log (final Throwable t, final int level)
	{
		System.err.println (this.name + (level > 3 ? " [warning]: " : ": ") + t);
		if (level > 3)
			t.printStackTrace ();
	}
}
