/*
 * Writes one message holding each field kind that ProtocolBufferOutput offers and reads each back
 * by field number through ProtocolBufferInput. Further tests cover repeated unpacked values, a
 * rejected group wire type and cut-off input. Each write returns the same output, so the message
 * is built in one chain, and the reader is built from the finished bytes.
 */
package se.obvonia.util;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** U1: a message written with ProtocolBufferOutput reads back through ProtocolBufferInput. */
public class ProtocolBufferTest
{
	@Test
	public void everyKindReadsBack ()
	{
		final ProtocolBufferOutput nested = new ProtocolBufferOutput ().write (1, "inner").write (2, 7L);
		final ProtocolBufferOutput out = new ProtocolBufferOutput ()
				.write (1, true).write (2, -5L).writeU (3, 1L << 40).writeS32 (4, -123456).writeS64 (5, Long.MIN_VALUE + 1)
				.writeFixed (6, 0xCAFEBABE).writeFixed (7, -9L).write (8, 1.5f).write (9, -2.25)
				.write (10, "åäö text").write (11, nested).write (12, new int[] {1, -2, 300})
				.writeFixed (13, new int[] {4, -5}).write (14, "a").write (14, "b").writeIfNotNull (15, null)
				.write (16, 3L).write (16, 4L)
				.write (17, ByteBuffer.allocate (16).order (ByteOrder.LITTLE_ENDIAN).putDouble (1.5).putDouble (-2.25).array ());

		final ProtocolBufferInput in = new ProtocolBufferInput (out.toByteArray ());
		assertTrue (in.getBoolean (1));
		assertEquals (-5L, in.getInt64 (2));
		assertEquals (1L << 40, in.getInt64 (3));
		assertEquals (-123456, in.getSInt32 (4));
		assertEquals (Long.MIN_VALUE + 1, in.getSInt64 (5));
		// 0xCAFEBABE is too large for a positive int, so it is a negative int and comes back as
		// the same negative int.
		assertEquals (0xCAFEBABE, in.getFixedInt32 (6));
		assertEquals (-9L, in.getFixedInt64 (7));
		assertEquals (1.5f, in.getFloat (8), 0);
		assertEquals (-2.25, in.getDouble (9), 0);
		assertEquals ("åäö text", in.getString (10));
		assertEquals ("inner", in.getProtocolBufferInput (11).getString (1));
		assertEquals (7, in.getProtocolBufferInput (11).getInt32 (2));
		assertArrayEquals (new int[] {1, -2, 300}, in.getInt32Array (12));
		assertArrayEquals (new int[] {4, -5}, in.getFixedInt32Array (13));
		assertArrayEquals (new String[] {"a", "b"}, in.getStringArray (14));
		// writeIfNotNull wrote nothing for null, so field 15 is absent and getString gives null.
		assertNull (in.getString (15));
		// For a repeated field the single getter returns the last value, 4, while the array getter
		// returns both.
		assertEquals (4L, in.getInt64 (16));
		assertArrayEquals (new long[] {3, 4}, in.getInt64Array (16));
		// Field 17 holds plain bytes, two little-endian doubles, and getDoubleArray reads them as
		// a packed double array.
		assertArrayEquals (new double[] {1.5, -2.25}, in.getDoubleArray (17), 0);
		// An absent field gives null from the array getter.
		assertNull (in.getLongArray (99));

		// With a default, an absent field yields it; without one, an absent field throws
		// IllegalArgumentException.
		assertEquals (42, in.getInt32 (99, 42));
		try
		{
			in.getInt64 (99);
			fail ();
		}
		catch (final IllegalArgumentException e)
		{
			assertEquals ("Field not found key=99", e.getMessage ());
		}
	}

	@Test
	public void unpackedSInt32ReadsAsArray ()
	{
		final ProtocolBufferInput one = new ProtocolBufferInput (new ProtocolBufferOutput ().writeS32 (1, -7).toByteArray ());
		// One unpacked value reads back as a one-element array.
		assertArrayEquals (new int[] {-7}, one.getSInt32Array (1));

		final ProtocolBufferInput two = new ProtocolBufferInput (new ProtocolBufferOutput ().writeS32 (1, Integer.MAX_VALUE).writeS32 (1, Integer.MIN_VALUE).toByteArray ());
		// The int extremes test the signed encoding at both ends.
		assertArrayEquals (new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE}, two.getSInt32Array (1));
	}

	@Test(expected = IllegalArgumentException.class)
	public void groupWireTypeIsRejected ()
	{
		// 0x0b is the tag for field 1 with wire type 3, start group; the exception comes from the
		// constructor, so parsing happens there.
		new ProtocolBufferInput (new byte[] {(byte) 0x0b});
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void truncatedInputIsRejected ()
	{
		final byte[] full = new ProtocolBufferOutput ().write (1, "text").toByteArray ();
		// The last byte of the string is cut off, so its length prefix runs past the end, and the
		// constructor throws.
		new ProtocolBufferInput (full, 0, full.length - 1);
	}
}
