package se.obvonia.util;

/** A map which has int as key.
 * 
 * @param <V> The value type
 */
public class IntegerMap<V> implements Cloneable
{
	/** Entry for entries in the table. */
	public static class Entry<V>
	{
		int key;
		V value;
		Entry<V> next;

		protected Entry (final int key, final V value, final Entry<V> next)
		{
			this.key = key;
			this.value = value;
			this.next = next;
		}

		/**
		 * Recursively copies the whole chain that follows this entry, so recursion depth equals
		 * chain length. Values are shared, not cloned.
		 */
		protected Entry<V> clone ()
		{
			return new Entry<> (this.key, this.value, (this.next == null ? null : this.next.clone ()));
		}

		/** @return the key for this entry */
		public int getKey ()
		{
			return this.key;
		}

		/** @return the value for this entry */
		public V getValue ()
		{
			return this.value;
		}

		/** Sets a new value for the key.
		 * @param value The new value
		 * @throws NullPointerException if the parameter is null
		 * @return The old value */
		public V setValue (final V value)
		{
			if (value == null)
				throw new NullPointerException ();

			final V oldValue = this.value;
			this.value = value;

			return oldValue;
		}

		@Override
		public boolean equals (final Object object)
		{
			final Entry<?> entry;

			// Only key and value are compared; next is ignored, so entries from different chains
			// can be equal.
			return (object instanceof Entry) &&
				(this.key == (entry = (Entry<?>) object).getKey ()) &&
				(this.value == null ? 
					entry.getValue () == null :
					this.value.equals (entry.getValue ()));
		}

		@Override
		public int hashCode ()
		{
			// Combines the same two fields that equals compares, so equal entries hash alike.
			return this.key ^ (this.value == null ? 0 : this.value.hashCode ());
		}

		@Override
		public String toString ()
		{
			return this.key + "=" + this.value;
		}
	}

	/** The threshold value for growing the array. */
	protected int threshold;

	/** The load factor in percent. */
	protected int loadFactor;
	
	/** The modification counter. */
	protected transient int modCount = 0;
	
	/** The value count. */
	protected transient int count;

	/** The hash table data. */
	protected transient Entry<V>[] table;

	/** Constructs a new, empty IntegerMap with the specified initial
	 * capacity and the specified load factor.
	 * @param initialCapacity     the initial capacity of the hashtable.
	 * @param loadFactor          the load factor in percent.
	 * @exception IllegalArgumentException if the initial capacity is less
	 *              than zero, or if the load factor is nonpositive.
	 */
	public IntegerMap (final int initialCapacity, final int loadFactor)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException ("Illegal Capacity: " + initialCapacity);
		
		if (loadFactor <= 0)
			throw new IllegalArgumentException ("Illegal Load");
		
		// A capacity of 0 becomes 1 so the bucket modulo never divides by zero. Defaults give
		// threshold 11 * 75 / 100 = 8; capacity 1 gives threshold 0, so the first put rehashes.
		final int capacity = initialCapacity == 0 ? 1 : initialCapacity;

		this.loadFactor = loadFactor;
		this.table = createTable (capacity);
		this.threshold = (capacity * loadFactor) / 100;
	}

	/**Constructs a new, empty IntegerMap with a default capacity and load
	 * factor, which is 75 percent.  */
	public IntegerMap ()
	{
		this (11, 75);
	}

	/** @return the number of keys in this hashtable.  */
	public synchronized int size ()
	{
		return this.count;
	}

	/** Tests if this hashtable maps no keys to values.
	 * @return <code>true</code> if this map maps no keys to values; <code>false</code> otherwise.  */
	public synchronized boolean isEmpty ()
	{
		return this.count == 0;
	}

	/** Returns an array of the keys in this hashtable. 
	 * @return An array of the keys in the table */
	public synchronized int[] keys ()
	{
		// The array is sized by count and filled in bucket order, not insertion order. keys,
		// values and entries walk buckets the same way, so their indexes line up.
		final int[] ret = new int[this.count];
		final Entry<V>[] table = this.table;
		int j = 0;

		for (int i = 0; i < table.length; i++ )
		{
			for (Entry<V> entry = table[i]; entry != null; entry = entry.next, j++)
			{
				ret[j] = entry.key;
			}
		}

		return ret;
	}
	
	/** Returns an array of the values in this IntegerMap. 
	 * @return An array of the values in the table
	 * @see #values(Object[])
	 * @see #entries() */
	@SuppressWarnings ("unchecked")
	public synchronized Object[] values ()
	{
		// The runtime array is Object[], which is why this returns Object[] and not V[].
		return values ((V[]) new Object[this.count]);
	}
	
	/** Returns an array of the values in this IntegerMap. 
	 * 
	 * @param result The value array to store the result in, it must be able to hold all values
	 * @return The given array filled with the values in the table
	 * @see #values()
	 * @see #entries() */
	public synchronized V[] values (final V[] result)
	{
		// result must hold at least count elements; slots past count are left untouched.
		final Entry<V>[] table = this.table;
		int j = 0;

		for (int i = 0; i < table.length; i++ )
		{
			for (Entry<V> entry = table[i]; entry != null; entry = entry.next, j++)
			{
				result[j] = entry.value;
			}
		}

		return result;
	}
	
	/** Returns an array of all entries in this IntegerMap. 
	 * @return An array of the entries in the table
	 * @see #values() */
	public synchronized Entry<V>[] entries ()
	{
		// The returned entries are the live ones, so setValue on them changes this map.
		final Entry<V>[] ret = createTable (this.count);
		final Entry<V>[] table = this.table;
		int j = 0;

		for (int i = 0; i < table.length; i++ )
		{
			for (Entry<V> entry = table[i]; entry != null; entry = entry.next, j++)
			{
				ret[j] = entry;
			}
		}

		return ret;
	}

	/** Tests if some key maps into the specified value in this hashtable.
	 * This operation is more expensive than the <code>containsKey()</code> method.
	 * @param value The value to search in the table
	 * @throws NullPointerException if the value is <code>null</code>
	 * @return <code>true</code> if value exists; <code>false</code> otherwise
	 * @see #containsKey */
	public synchronized boolean contains (final V value)
	{
		if (value == null)
			throw new NullPointerException ();
		
		final Entry<V>[] table = this.table;
		for (int i = table.length ; i-- > 0 ; )
		{
			for (Entry<V> entry = table[i]; entry != null; entry = entry.next)
			{
				if (entry.value.equals (value))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/** Tests if the specified object is a key in this hashtable.
	 * @param key The key to search for
	 * @return <code>true</code> if the key is contained in the hashtable; 
	 * <code>false</code> otherwise */
	public synchronized boolean containsKey (final int key)
	{
		final Entry<V>[] table = this.table;
		// Masking the sign bit keeps the index non-negative: key -1 gives 0x7FFFFFFF % 11 = 1.
		final int index = (key & 0x7FFFFFFF) % table.length;
		for (Entry<V> entry = table[index] ; entry != null ; entry = entry.next)
		{
			if (entry.key == key)
				return true;
		}

		return false;
	}

	/** Compares this IntegerMap to another.
	 * @return <code>true</code> if the two hashtables are the same; <code>false</code> otherwise */
	public synchronized boolean equals (final Object object)
	{
		if (object == this)
			return true;

		if (!(object instanceof IntegerMap))
			return false;

		final IntegerMap<?> map = (IntegerMap<?>) object;
		final int size = size ();
		if (map.size () != size)
			return false;

		try
		{
			// Each entry's value is compared with the other map's value for its key, so bucket
			// order does not matter. A ClassCastException or NullPointerException from a value's
			// equals counts as not equal.
			final Entry<V>[] entries0 = entries ();

			for (int i = 0; i < size; i++)
			{
				if (!entries0[i].value.equals (map.get (entries0[i].key)))
					return false;
			}
		} catch (final ClassCastException | NullPointerException e)
		{
			return false;
		}

		return true;
	}

	/** Returns the hash code value for the table.
	 * @see java.util.Map.Entry#hashCode()
	 * @return The hash code value
	 */
	public synchronized int hashCode ()
	{
		if (this.count == 0 || this.loadFactor < 0)
			return 0;

		final Entry<V>[] table = this.table;
		final int capacity = table.length;
		// XOR is order independent, so the result does not depend on bucket layout or chain order.
		int ret = 0;

		for (int i = 0; i < capacity; i++)
		{
			for (Entry<V> entry = table[i]; entry != null; entry = entry.next)
			{
				ret ^= entry.hashCode ();
			}
		}

		return ret;
	}

	/** Returns the value to which the key is mapped in this hashtable.
	 * @param key A key in this hashtable
	 * @return the value to which the key is mapped in this hashtable; <code>null</code> if the key is not mapped to any value in this hashtable.
	 * @see #put 
	 */
	public synchronized V get (final int key)
	{
		final Entry<V>[] table = this.table;
		final int index = (key & 0x7FFFFFFF) % table.length;
		for (Entry<V> entry = table[index] ; entry != null ; entry = entry.next)
		{
			if (entry.key == key)
				return entry.value;
		}

		return null;
	}

	/** Rehashes the content of the table into a bigger table.
	 * This method is called automatically when the hashtable's
	 * size reaches the threshold. */
	protected void rehash ()
	{
		// Not synchronized itself; callers must hold the map's lock, as put does. Capacity grows
		// as 2n + 1: 11, 23, 47. Entries are relinked rather than copied, which reverses their
		// order within a bucket.
		final Entry<V>[] oldTable = this.table;
		final int oldCapacity = oldTable.length;
		final int newCapacity = oldCapacity * 2 + 1;
		final Entry<V>[] newTable = createTable (newCapacity);

		++this.modCount;
		this.threshold = (this.loadFactor * newCapacity) / 100;
		this.table = newTable;

		for (int i = oldCapacity ; i-- > 0 ;)
		{
			for (Entry<V> old = oldTable[i], entry = null; old != null; old = entry)
			{
				entry = old.next;

				final int index = (old.key & 0x7FFFFFFF) % newCapacity;
				old.next = newTable[index];
				newTable[index] = old;
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected Entry<V>[] createTable (final int size)
	{
    	// Java cannot create a generic array directly, so a raw array is cast; subclasses may
    	// override this.
    	return new Entry[size];
	}
	
	/** Maps the specified <code>key</code> to the specified <code>value</code> in this hashtable.
	 * The value cannot be <code>null</code>. 
	 * <p>
	 * The value can be retrieved by calling the <code>get</code> method with a key that is equal to the original key.
	 *
	 * @param key The hashtable key.
	 * @param value The value
	 * @return The previous/old value of the specified key in this hashtable, or <code>null</code> if it did not have one
	 * @throws NullPointerException if the value is <code>null</code>
	 * @see #get(int)
	 */
	public synchronized V put (final int key, final V value)
	{
		if (value == null) 
			throw new NullPointerException ();

		Entry<V>[] table = this.table; 

		// Makes sure the key is not already in the hashtable.
		final int hash = key & 0x7FFFFFFF;
		int index = hash % table.length;
		for (Entry<V> entry = table[index]; entry != null;  entry = entry.next)
		{
			if (entry.key == key) 
			{
				final V old = entry.value;
				entry.value = value;
				return old;
			}
		}

		// Reached only for a new key; replacing a value leaves modCount and count unchanged.
		++this.modCount;
		// Checked before inserting: with the defaults, count 8 makes the ninth new key trigger a
		// rehash.
		if (this.count >= this.threshold) 
		{
			rehash ();

			// rehash swapped in a larger table, so both the table and the index must be reloaded.
			table = this.table;
			index = hash % table.length;
		}

		// New entries go at the head of their chain.
		table[index] = new Entry<> (key, value, table[index]);
		this.count++;

		return null;
	}

	/** Removes the key (and its corresponding value) from this hashtable.
	 * @param key The key that needs to be removed
	 * @return The value to which the key had been mapped in this hashtable, or <code>null</code> if the key did not have a mapping.
	 */
	public synchronized V remove (final int key)
	{
		final Entry<V>[] table = this.table;
		final int index = (key & 0x7FFFFFFF) % table.length;
		Entry<V>entry = table[index]; 
		for (Entry<V> prev = null; entry != null; prev = entry, entry = entry.next)
		{
			if (entry.key == key)
			{
				++this.modCount;
				if (prev != null)
					prev.next = entry.next;
				else
					table[index] = entry.next;

				this.count--;
				final V oldValue = entry.value;
				// The removed entry no longer holds its value; an Entry obtained earlier from
				// entries() now returns null.
				entry.value = null;

				return oldValue;
			}
		}

		return null;
	}

	/** Clears this hashtable so that it contains no keys. */
	public synchronized void clear ()
	{
		final Entry<V>[] table = this.table;
		++this.modCount;
		// Buckets are emptied but the table keeps its size, so capacity never shrinks.
		for (int index = table.length; --index >= 0; )
		{
			table[index] = null;
		}

		this.count = 0;
	}

	/** Creates a clone of this hashtable. 
	 * A shallow copy is made, the keys and values themselves are NOT cloned.
	 *
	 * @return A clone of the hashtable
	**/
	@SuppressWarnings ("unchecked") 
	public synchronized Object clone ()
	{
		try 
		{
			final IntegerMap<V> t = (IntegerMap<V>) super.clone ();
			// Gives the clone its own buckets and Entry chains, so puts and removes on either map
			// do not affect the other. Values stay shared; count, threshold and loadFactor come
			// from super.clone.
			t.table = createTable (this.table.length);

			for (int i = this.table.length; (i--) > 0 ;)
			{
				t.table[i] = (this.table[i] != null) ? this.table[i].clone () : null;
			}

			t.modCount = 0;
			return t;
		} catch (final CloneNotSupportedException e)
		{
			// Cannot happen, this class is Cloneable
			throw new InternalError ();
		}
	}

	/** Returns a rather long string representation of this hashtable.
	 * If the value of a entry is a reference to this hashtable, 
	 * then its string representation is shown as "(this Map)"
	 * @return	A string representation of the hashtable
	 */
	@SuppressWarnings("unchecked") 
	public synchronized String toString ()
	{
		if (this.count == 0)
			return "{}";

		StringBuilder buffer = new StringBuilder ();
		buffer.append ('{');
		final Entry<V>[] table = this.table;
		
		for (int i = 0; i < table.length; i++ )
		{
			for (Entry<V> entry = table[i]; entry != null; entry = entry.next)
			{
				if (buffer.length () > 1 )
				{
					buffer.append (',');
					buffer.append (' ');
				}

				buffer.append (entry.key);
				buffer.append ('=');
				// A map stored inside itself is printed as a marker instead of recursing into its
				// own toString.
				buffer.append (entry.value == this ?
					"(this Map)" : 
					entry.value);
			}
		}

		buffer.append ('}');
		return buffer.toString ();
	}
}
