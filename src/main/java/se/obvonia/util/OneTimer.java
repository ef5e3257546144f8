/*
 * Keeps one static set of keys shared by every caller. reset empties it while holding the class
 * lock.
 */
package se.obvonia.util;

import java.util.HashSet;
import java.util.Set;

/** Keys of things done once per application start; reset when the application starts.
 */
public class OneTimer
{
	private static final Set<String> DONE = new HashSet<String> ();

	public static synchronized void reset ()
	{
		DONE.clear ();
	}

	private OneTimer ()
	{
	}
}
