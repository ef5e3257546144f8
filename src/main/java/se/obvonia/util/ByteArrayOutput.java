/*
 * Appends values at pos into a backing array that grows as needed. Anyone reading getArray must
 * stop at current(), and toByteArray copies out only the written bytes.
 */
package se.obvonia.util;

import java.io.UnsupportedEncodingException;

/** A growing byte buffer with the writers that {@link ByteArrayInput} reads back.
 * <p>
 * UPacked is an unsigned int in seven-bit groups, low group first, the high bit set on every byte
 * but the last. S8..S64 are big-endian. A p-counted block is UPacked (length + 1) followed by its
 * bytes, where UPacked 0 stands for null. Strings are p-counted UTF-8.
 */
public class ByteArrayOutput
{
	protected byte[] array;
	protected int pos;

	public ByteArrayOutput ()
	{
		this (64);
	}

	public ByteArrayOutput (final int size)
	{
		// Capacity is never below 16 bytes, whatever size is asked for.
		this.array = new byte [Math.max (size, 16)];
	}

	/** @return the number of bytes writeUPacked uses for the value */
	public static int sizeOfUPacked (final int value)
	{
		int n = 1;
		// Unsigned shifts make any negative value take five bytes; 300 gives 2 and 127 gives 1.
		for (int v = value >>> 7; v != 0; v >>>= 7)
			n++;

		return n;
	}

	/** @return the backing array; only the first {@link #current()} bytes are written */
	public byte[] getArray ()
	{
		return this.array;
	}

	/** @return the number of bytes written */
	public int current ()
	{
		return this.pos;
	}

	public byte[] toByteArray ()
	{
		final byte[] r = new byte [this.pos];
		System.arraycopy (this.array, 0, r, 0, this.pos);
		return r;
	}

	protected void ensure (final int n)
	{
		if (this.pos + n <= this.array.length)
			return;

		// Doubles the capacity, or grows to exactly what is needed if doubling is not enough:
		// capacity 16 with 14 written and 5 needed becomes 32.
		final byte[] a = new byte [Math.max (this.array.length * 2, this.pos + n)];
		System.arraycopy (this.array, 0, a, 0, this.pos);
		this.array = a;
	}

	public void writeUPacked (final int value)
	{
		// Five bytes is the longest UPacked form of any int.
		ensure (5);
		int v = value;
		// The unsigned shift makes negative values end after five bytes; 300 is written as 0xAC,
		// then 0x02.
		while ((v & ~0x7f) != 0)
		{
			this.array[this.pos++] = (byte) (0x80 | (v & 0x7f));
			v >>>= 7;
		}
		this.array[this.pos++] = (byte) v;
	}

	public void writeS8 (final byte value)
	{
		ensure (1);
		this.array[this.pos++] = value;
	}

	public void writeS16 (final int value)
	{
		ensure (2);
		// Only the low 16 bits of the value are kept.
		this.array[this.pos++] = (byte) (value >> 8);
		this.array[this.pos++] = (byte) value;
	}

	public void writeS32 (final int value)
	{
		ensure (4);
		for (int s = 24; s >= 0; s -= 8)
			this.array[this.pos++] = (byte) (value >> s);
	}

	public void writeU32 (final long value)
	{
		// Writes the low 32 bits; values up to 4294967295 read back through readU32.
		writeS32 ((int) value);
	}

	public void writeS64 (final long value)
	{
		ensure (8);
		for (int s = 56; s >= 0; s -= 8)
			this.array[this.pos++] = (byte) (value >> s);
	}

	public void writeByteArray (final byte[] data, final int off, final int len)
	{
		ensure (len);
		System.arraycopy (data, off, this.array, this.pos, len);
		this.pos += len;
	}

	/** Writes a p-counted block; null is allowed. */
	public void writePCountedByteArray (final byte[] data)
	{
		if (data == null)
		{
			writeUPacked (0);
			return;
		}
		writeUPacked (data.length + 1);
		writeByteArray (data, 0, data.length);
	}

	/** Writes what out holds as a p-counted block; null is allowed. */
	public void writePCountedByteArrayOutput (final ByteArrayOutput out)
	{
		if (out == null)
		{
			writeUPacked (0);
			return;
		}
		// Writes only the first current() bytes of out, not its whole backing array.
		writeUPacked (out.current () + 1);
		writeByteArray (out.getArray (), 0, out.current ());
	}

	public void writeString (final String value)
	{
		// A null string is written as UPacked 0 and reads back as null.
		writePCountedByteArray (getBytes (value));
	}

	/** @return the UTF-8 bytes of the value, or null for null */
	public static byte[] getBytes (final String value)
	{
		if (value == null)
			return null;
		try
		{
			return value.getBytes ("UTF-8");
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new IllegalStateException (e);
		}
	}
}
