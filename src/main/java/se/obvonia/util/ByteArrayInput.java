/*
 * Reads values from a window of a byte array. Each read moves pos forward and first checks there
 * is room before end. Every read of a p-counted block copies its bytes, so a nested input starts
 * at offset 0 of its own array.
 */
package se.obvonia.util;

import java.io.UnsupportedEncodingException;

/** Reads what {@link ByteArrayOutput} writes. Reading past the end throws
 * IndexOutOfBoundsException.
 */
public class ByteArrayInput
{
	protected byte[] array;
	protected int pos, end;

	public ByteArrayInput (final byte[] array)
	{
		this (array, 0, array.length);
	}

	public ByteArrayInput (final byte[] array, final int off, final int len)
	{
		this.array = array;
		this.pos = off;
		this.end = off + len;
	}

	/** @return the backing array; for a block read with readPCountedByteArrayInput that is just its bytes */
	public byte[] getArray ()
	{
		return this.array;
	}

	public int remaining ()
	{
		return this.end - this.pos;
	}

	private void require (final int n)
	{
		if (n > remaining ())
			throw new IndexOutOfBoundsException ("End of input");
	}

	public int readUPacked ()
	{
		int r = 0;
		// Five seven-bit groups cover an int. For example, the bytes 0xAC 0x02 give 0x2C | (0x02
		// << 7) = 300. A fifth byte that still has its high bit set throws.
		for (int s = 0; s < 35; s += 7)
		{
			final int b = readU8 ();
			r |= (b & 0x7f) << s;
			if ((b & 0x80) == 0)
				return r;
		}
		throw new IllegalArgumentException ("UPacked value is too long");
	}

	public int readU8 ()
	{
		require (1);
		return 0xff & this.array[this.pos++];
	}

	public byte readS8 ()
	{
		return (byte) readU8 ();
	}

	public int readS16 ()
	{
		require (2);
		// Java evaluates the left operand first, so the first byte is the high one; the short cast
		// sign-extends, so 0xFF 0xFE gives -2.
		return (short) (((0xff & this.array[this.pos++]) << 8) | (0xff & this.array[this.pos++]));
	}

	public int readS32 ()
	{
		require (4);
		int r = 0;
		for (int i = 0; i < 4; i++)
			r = (r << 8) | (0xff & this.array[this.pos++]);

		return r;
	}

	public long readU32 ()
	{
		// Masks off the sign, so the bytes 0xFF 0xFF 0xFF 0xFF give 4294967295 instead of -1.
		return 0xffffffffL & readS32 ();
	}

	public long readS64 ()
	{
		require (8);
		long r = 0;
		for (int i = 0; i < 8; i++)
			r = (r << 8) | (0xffL & this.array[this.pos++]);

		return r;
	}

	/** @return the bytes of a p-counted block, or null for a null block */
	public byte[] readByteArray ()
	{
		// A count of 0 becomes -1 and means null; a count of 1 gives an empty array.
		final int n = readUPacked () - 1;
		if (n < 0)
			return null;

		// Checked before allocating, so a length beyond the input throws instead of allocating the
		// array.
		require (n);
		final byte[] r = new byte [n];
		System.arraycopy (this.array, this.pos, r, 0, n);
		this.pos += n;
		return r;
	}

	/** @return a p-counted block as its own input, or null for a null block */
	public ByteArrayInput readPCountedByteArrayInput ()
	{
		final byte[] b = readByteArray ();
		return b == null ? null : new ByteArrayInput (b);
	}

	/** @return a p-counted block parsed as a protocol buffer, or null for a null block */
	public ProtocolBufferInput readPCountedProtocolBufferInput ()
	{
		final byte[] b = readByteArray ();
		return b == null ? null : new ProtocolBufferInput (b);
	}

	public String readPCountedString ()
	{
		final byte[] b = readByteArray ();
		return b == null ? null : getString (b);
	}

	public String readString ()
	{
		return readPCountedString ();
	}

	public static String getString (final byte[] b)
	{
		return getString (b, 0, b.length);
	}

	/** Decodes UTF-8. */
	public static String getString (final byte[] b, final int off, final int len)
	{
		try
		{
			return new String (b, off, len, "UTF-8");
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new IllegalStateException (e);
		}
	}
}
