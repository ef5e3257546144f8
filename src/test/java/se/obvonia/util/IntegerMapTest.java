/*
 * Exercises IntegerMap's Hashtable-like behaviour with int keys, negative ones included. It covers
 * replacing and removing entries, cloning into an independent map, equality by content, and the
 * refusal of null values.
 */
package se.obvonia.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** U5: IntegerMap as a Hashtable with int keys. */
public class IntegerMapTest
{
	@Test
	public void putGetRemoveGrowClone ()
	{
		final IntegerMap<String> map = new IntegerMap<String> ();
		// Keys from -50000 to 49000 in steps of 1000 give 100 distinct entries, half of them
		// negative.
		for (int i = -50; i < 50; i++)
			assertNull (map.put (i * 1000, "v" + i));
		assertEquals (100, map.size ());
		assertEquals ("v-7", map.get (-7000));
		assertEquals ("v3", map.put (3000, "x"));
		assertEquals ("x", map.get (3000));

		@SuppressWarnings("unchecked")
		final IntegerMap<String> copy = (IntegerMap<String>) map.clone ();
		assertEquals ("x", map.remove (3000));
		assertNull (map.get (3000));
		assertNull (map.remove (3000));
		assertEquals (99, map.size ());
		assertEquals ("x", copy.get (3000));
		assertEquals (100, copy.size ());

		map.clear ();
		assertTrue (map.isEmpty ());
		assertNull (map.get (-7000));
	}

	/** 1 and 12 share a bucket of 11: the order of puts and the capacity do not matter. */
	@Test
	public void mapsWithTheSameMappingsAreEqual ()
	{
		final IntegerMap<String> a = new IntegerMap<String> ();
		a.put (1, "x");
		a.put (12, "y");
		final IntegerMap<String> b = new IntegerMap<String> ();
		b.put (12, "y");
		b.put (1, "x");
		final IntegerMap<String> c = new IntegerMap<String> (101, 75);
		c.put (1, "x");
		c.put (12, "y");
		assertEquals (a, b);
		assertEquals (a, c);
		c.put (12, "z");
		// Equality compares the values as well as the keys.
		assertNotEquals (a, c);
	}

	@Test(expected = NullPointerException.class)
	public void nullValueIsRejected ()
	{
		new IntegerMap<String> ().put (1, null);
	}
}
