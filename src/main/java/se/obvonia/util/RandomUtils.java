/*
 * Creates one SecureRandom when the class loads and hands the same instance to every caller.
 */
package se.obvonia.util;

import java.security.SecureRandom;
import java.util.Random;

/** One shared random source.
 */
public class RandomUtils
{
	private static final Random RANDOM = new SecureRandom ();

	public static Random getRandom ()
	{
		return RANDOM;
	}

	private RandomUtils ()
	{
	}
}
