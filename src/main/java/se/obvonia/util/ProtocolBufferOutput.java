/*
 * Builds wire-format bytes in a growable array whose first pos bytes are the output. Every write
 * appends a tag and then a payload, and returns this so that calls can be chained. Packed arrays
 * are first written into a separate instance. That instance's bytes are then copied in as one
 * length-delimited field. Nested messages are copied in the same way, so the result is a snapshot
 * of the nested instance at the time of the call.
 */
package se.obvonia.util;

import java.io.Serializable;

/** Writes protocol buffer wire format, as {@link ProtocolBufferInput} reads it.
 * <p>
 * Every write appends one field: varints for int, long and boolean, zigzag varints for the S
 * forms, little-endian fixed32 and fixed64 for the fixed forms, float and double, and
 * length-delimited bytes for strings, nested messages and packed int arrays. Writing a field
 * again makes it repeated.
 */
public class ProtocolBufferOutput implements Serializable
{
	/**
	 * Only the first pos bytes are output. The rest of the array is spare room for later writes.
	 */
	protected byte[] array;
	protected int pos;

	public ProtocolBufferOutput ()
	{
		this (32);
	}

	protected ProtocolBufferOutput (final int size)
	{
		// Capacity is never below 16 bytes, even for a zero or negative size.
		this.array = new byte [Math.max (size, 16)];
	}

	/** Starts with the given bytes, which must already be wire format. */
	protected ProtocolBufferOutput (final byte[] buffer)
	{
		this.array = IOUtils.clone (buffer);
		// pos is set to the end of the copied bytes, so that later writes append to them.
		this.pos = buffer.length;
	}

	protected ProtocolBufferOutput (final ProtocolBufferOutput pbo)
	{
		this (pbo.toByteArray ());
	}

	public byte[] toByteArray ()
	{
		final byte[] r = new byte [this.pos];
		System.arraycopy (this.array, 0, r, 0, this.pos);
		return r;
	}

	public int size ()
	{
		return this.pos;
	}

	private void ensure (final int n)
	{
		// Growth either doubles the array or grows to exactly what is needed, whichever is larger.
		// For example, length 32, pos 30 and n 10 give a new length of 64.
		if (this.pos + n <= this.array.length)
			return;

		final byte[] a = new byte [Math.max (this.array.length * 2, this.pos + n)];
		System.arraycopy (this.array, 0, a, 0, this.pos);
		this.array = a;
	}

	private void writeVarint (long value)
	{
		// Ten bytes cover any long, because ceil(64 / 7) = 10 seven-bit groups.
		ensure (10);
		// Each byte carries the low seven bits, with the high bit set while more bytes follow. For
		// example, 300 is written as 0xAC 0x02.
		while ((value & ~0x7fL) != 0)
		{
			this.array[this.pos++] = (byte) (0x80 | (value & 0x7f));
			// The unsigned shift lets negative values end the loop; a negative long always takes
			// ten bytes.
			value >>>= 7;
		}
		this.array[this.pos++] = (byte) value;
	}

	private void writeTag (final int field, final int type)
	{
		// The tag is the field number shifted left three bits, with the wire type in the low bits.
		// For example, field 2 gives 16 | type.
		writeVarint (((long) field << 3) | type);
	}

	private void writeLittleEndian (final long value, final int bytes)
	{
		ensure (bytes);
		// Bytes are written lowest first: 0x01020304 becomes 04 03 02 01.
		for (int i = 0; i < bytes; i++)
			this.array[this.pos++] = (byte) (value >> (8 * i));
	}

	public ProtocolBufferOutput write (final int field, final boolean value)
	{
		// true is written as varint 1 and false as varint 0.
		return write (field, value ? 1L : 0L);
	}

	public ProtocolBufferOutput write (final int field, final long value)
	{
		writeTag (field, ProtocolBufferInput.TYPE_VARINT);
		writeVarint (value);
		return this;
	}

	/** An unsigned value; the wire form is the same varint. */
	public ProtocolBufferOutput writeU (final int field, final long value)
	{
		return write (field, value);
	}

	/** Writes the values packed into one length-delimited field. */
	public ProtocolBufferOutput write (final int field, final int[] values)
	{
		// The capacity is only a first guess, because writeVarint grows the array as needed. A
		// negative int is widened to a negative long, so it takes ten bytes.
		final ProtocolBufferOutput packed = new ProtocolBufferOutput (values.length * 2);
		for (final int v : values)
			packed.writeVarint (v);

		// Only the pos bytes actually written are copied, not the spare capacity.
		return write (field, packed.array, 0, packed.pos);
	}

	public ProtocolBufferOutput writeS32 (final int field, final int value)
	{
		writeTag (field, ProtocolBufferInput.TYPE_VARINT);
		// Zigzag encoding maps 0, -1, 1, -2 to 0, 1, 2, 3. For example, -1 gives (-2) ^ (-1) = 1.
		// The mask keeps the result to 32 bits, so at most five bytes are written.
		writeVarint (0xffffffffL & ((value << 1) ^ (value >> 31)));
		return this;
	}

	public ProtocolBufferOutput writeS64 (final int field, final long value)
	{
		writeTag (field, ProtocolBufferInput.TYPE_VARINT);
		// This is the 64-bit form of the same zigzag mapping; the arithmetic shift spreads the
		// sign bit across the whole value.
		writeVarint ((value << 1) ^ (value >> 63));
		return this;
	}

	public ProtocolBufferOutput writeFixed (final int field, final int value)
	{
		writeTag (field, ProtocolBufferInput.TYPE_FIXED_32BIT);
		writeLittleEndian (value, 4);
		return this;
	}

	/** Writes the values packed, four little-endian bytes each. */
	public ProtocolBufferOutput writeFixed (final int field, final int[] values)
	{
		final ProtocolBufferOutput packed = new ProtocolBufferOutput (values.length * 4);
		for (final int v : values)
			packed.writeLittleEndian (v, 4);

		return write (field, packed.array, 0, packed.pos);
	}

	public ProtocolBufferOutput writeFixed (final int field, final long value)
	{
		writeTag (field, ProtocolBufferInput.TYPE_FIXED_64BIT);
		writeLittleEndian (value, 8);
		return this;
	}

	public ProtocolBufferOutput write (final int field, final float value)
	{
		return writeFixed (field, Float.floatToIntBits (value));
	}

	public ProtocolBufferOutput write (final int field, final double value)
	{
		return writeFixed (field, Double.doubleToLongBits (value));
	}

	public ProtocolBufferOutput write (final int field, final String value)
	{
		// The string goes out as length-delimited bytes produced by ByteArrayOutput.getBytes.
		return write (field, ByteArrayOutput.getBytes (value));
	}

	public ProtocolBufferOutput writeIfNotNull (final int field, final String value)
	{
		// A null value leaves the field out entirely rather than writing an empty string.
		if (value != null)
			write (field, value);

		return this;
	}

	public ProtocolBufferOutput write (final int field, final byte[] value)
	{
		return write (field, value, 0, value.length);
	}

	public ProtocolBufferOutput write (final int field, final byte[] value, final int off, final int len)
	{
		writeTag (field, ProtocolBufferInput.TYPE_LENGTH_DELIMITED);
		// The length is written before the bytes. The separate ensure is needed because
		// writeVarint reserves room only for its own ten bytes.
		writeVarint (len);
		ensure (len);
		System.arraycopy (value, off, this.array, this.pos, len);
		this.pos += len;
		return this;
	}

	/** Writes a nested message. */
	public ProtocolBufferOutput write (final int field, final ProtocolBufferOutput value)
	{
		// This copies the nested message's current bytes; later writes to value do not change this
		// output.
		return write (field, value.array, 0, value.pos);
	}
}
