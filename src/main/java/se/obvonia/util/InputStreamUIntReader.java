/*
 * Decodes one unsigned base-128 value from a stream, reading a byte at a time with the low seven
 * bits first.
 */
package se.obvonia.util;

import java.io.IOException;
import java.io.InputStream;

/** Reads the unsigned values of {@link ByteArrayOutput} straight from a stream.
 */
public class InputStreamUIntReader
{
	/** Reads one UPacked value; the end of the stream throws EOFException. */
	public static long readUPacked (final InputStream in) throws IOException
	{
		long r = 0;
		// At most five bytes, or 35 bits, are read. A fifth byte that still has its high bit set
		// ends the loop and throws.
		for (int s = 0; s < 35; s += 7)
		{
			final int b = IOUtils.read (in);
			// For example, the bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
			r |= (long) (b & 0x7f) << s;
			if ((b & 0x80) == 0)
				return r;
		}
		throw new IOException ("UPacked value is too long");
	}

	private InputStreamUIntReader ()
	{
	}
}
