/*
 * Writes values of each kind with ByteArrayOutput and reads them back in the same order with
 * ByteArrayInput. It then checks the UPacked reader for InputStreams and IOUtils compression and
 * size-limited reading. Reads must follow the writes step for step.
 */
package se.obvonia.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

/** U2: byte streams, the UPacked stream reader and IOUtils. */
public class ByteArrayTest
{
	@Test
	public void roundTrip () throws Exception
	{
		final ByteArrayOutput inner = new ByteArrayOutput ();
		inner.writeString ("inner");
		final ByteArrayOutput out = new ByteArrayOutput (1);
		// Edge values: zero, 300, and -1 through the unsigned packed form, which still reads back
		// as -1.
		out.writeUPacked (0);
		out.writeUPacked (300);
		out.writeUPacked (-1);
		out.writeS8 ((byte) -2);
		out.writeS16 (-300);
		out.writeS32 (Integer.MIN_VALUE);
		out.writeU32 (0xFFFFFFFEL);
		out.writeS64 (-1234567890123L);
		out.writeString ("åäö");
		// A null string reads back through readPCountedString as null, and a null ByteArrayOutput
		// as a null reader.
		out.writeString (null);
		out.writePCountedByteArray (new byte[0]);
		out.writePCountedByteArrayOutput (inner);
		out.writePCountedByteArrayOutput (null);

		final ByteArrayInput in = new ByteArrayInput (out.toByteArray ());
		assertEquals (0, in.readUPacked ());
		assertEquals (300, in.readUPacked ());
		assertEquals (-1, in.readUPacked ());
		assertEquals (-2, in.readS8 ());
		assertEquals (-300, in.readS16 ());
		assertEquals (Integer.MIN_VALUE, in.readS32 ());
		assertEquals (0xFFFFFFFEL, in.readU32 ());
		assertEquals (-1234567890123L, in.readS64 ());
		assertEquals ("åäö", in.readString ());
		assertNull (in.readPCountedString ());
		// The empty array from writePCountedByteArray is read back with readByteArray.
		assertArrayEquals (new byte[0], in.readByteArray ());
		assertEquals ("inner", in.readPCountedByteArrayInput ().readString ());
		assertNull (in.readPCountedByteArrayInput ());
		// Every byte has been used, so one more read throws IndexOutOfBoundsException instead of
		// returning a value.
		assertEquals (0, in.remaining ());
		try
		{
			in.readU8 ();
			fail ();
		}
		catch (final IndexOutOfBoundsException expected)
		{
		}
		// 300 takes two bytes in the UPacked form.
		assertEquals (ByteArrayOutput.sizeOfUPacked (300), 2);
	}

	@Test
	public void streamReaderReadsUPacked () throws Exception
	{
		final ByteArrayOutput out = new ByteArrayOutput ();
		out.writeUPacked (2048);
		final ByteArrayInputStream stream = new ByteArrayInputStream (out.toByteArray ());
		assertEquals (2048, InputStreamUIntReader.readUPacked (stream));
		try
		{
			// The stream is empty after the first value, so the second read ends in EOFException.
			InputStreamUIntReader.readUPacked (stream);
			fail ();
		}
		catch (final EOFException expected)
		{
		}
	}

	@Test
	public void ioUtils () throws Exception
	{
		final byte[] data = new byte [10000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 7);
		assertArrayEquals (data, IOUtils.uncompress (IOUtils.compress (data)));

		// The second argument is a size limit: exactly 10000 passes, while 9999, below the
		// stream's length, throws IllegalArgumentException.
		assertEquals (10000, IOUtils.readByteArray (new ByteArrayInputStream (data), 10000).length);
		try
		{
			IOUtils.readByteArray (new ByteArrayInputStream (data), 9999);
			fail ();
		}
		catch (final IllegalArgumentException expected)
		{
		}
	}
}
