/*
 * Reads whole input streams into memory, optionally capped at a byte limit, and gzip-compresses or
 * decompresses byte arrays. The readByteArray and readByteArrayOutputStream methods delegate to
 * copy, which moves data in 4096-byte chunks and closes the input stream in a finally block, even
 * when reading or writing fails. uncompress reuses that path on a GZIPInputStream, so the gzip
 * stream is closed once it has been fully read.
 */
package se.obvonia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** IO utils class.
 */
public class IOUtils
{
	public static byte[] readByteArray (final InputStream input) throws IOException
	{
		return readByteArrayOutputStream (input).toByteArray ();
	}

	public static ByteArrayOutputStream readByteArrayOutputStream (final InputStream input) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream ();
		copy (input, out);

		return out;
	}

	public static void copy (final InputStream input, final OutputStream out) throws IOException
	{
		try
		{
			// Reads until read returns -1; a read of zero bytes writes nothing and the loop
			// continues.
			final byte[] buffer = new byte[4096];
			do
			{
				final int readBytes = input.read (buffer);
				if (readBytes == -1)
					break;

				out.write (buffer, 0, readBytes);
			} while (true);
		} finally
		{
			// The caller's stream is closed here, so it cannot be reused after copy returns or
			// throws.
			input.close ();
		}
	}

	public static byte[] readByteArray (final InputStream input, final int maxBytes) throws IOException
	{
		return readByteArrayOutputStream (input, maxBytes).toByteArray ();
	}

	public static ByteArrayOutputStream readByteArrayOutputStream (final InputStream input, final int maxBytes) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream ();
		copy (input, out, maxBytes);

		return out;
	}

	public static void copy (final InputStream input, final OutputStream out, final int maxBytes) throws IOException
	{
		try
		{
			// A long total cannot overflow before the int limit is passed.
			long readBytes = 0;
			final byte[] buffer = new byte[4096];
			do
			{
				final int nReadBytes = input.read (buffer);
				if (nReadBytes == -1)
					break;

				readBytes += nReadBytes;
				// The check runs before the write, so the chunk that crosses the limit is not
				// written: with maxBytes 10 and chunks of 8 and 4, 8 bytes are written before the
				// exception. Input exactly maxBytes long is accepted.
				if (readBytes > maxBytes)
					throw new IllegalArgumentException ("Invalid InputStream. Larger than " + maxBytes);

				out.write (buffer, 0, nReadBytes);
			} while (true);
		} finally
		{
			input.close ();
		}
	}
	
	public static byte[] clone (final byte[] a)
	{
		// A null array throws NullPointerException here.
		final byte[] b = new byte [a.length];
		System.arraycopy (a, 0, b, 0, a.length);
		return b;
	}

	public static byte[] compress (final byte[] data) throws IOException
	{
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
		final GZIPOutputStream output = new GZIPOutputStream (buffer);
		output.write (data);
		// close writes the GZIP trailer and releases the compressor; without it the bytes are not
		// a complete GZIP stream.
		output.close ();

		return buffer.toByteArray ();
	}

	public static byte[] uncompress (final byte[] compressedData) throws IOException
	{
		final ByteArrayInputStream in = new ByteArrayInputStream (compressedData);
		final GZIPInputStream gzip = new GZIPInputStream (in);
		
		return readByteArray (gzip);
	}
	
	public static int read (final InputStream input) throws IOException
	{
		// Unlike InputStream.read, end of stream throws EOFException instead of returning -1, so
		// the result is always 0 to 255.
		final int read = input.read ();
		if (read == -1)
			throw new EOFException ("InputStream closed");
		
		return read;
	}
	
	private IOUtils ()
	{
	}
}
