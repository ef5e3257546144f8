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

	@Test(expected = NullPointerException.class)
	public void nullValueIsRejected ()
	{
		new IntegerMap<String> ().put (1, null);
	}
}
