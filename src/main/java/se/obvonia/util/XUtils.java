/*
 * Shares a clock offset between setServerTime and the time getters. It also holds null-safe
 * equality and array helpers, and reads, writes and converts colour arrays. It also serializes RSA
 * public keys in ByteArrayOutput form. The two crypto methods are a pair: publicEncryptNew writes
 * the RSA-encrypted key, the IV and the data in an order that privateDecryptNew must read back
 * exactly.
 */
package se.obvonia.util;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Small helpers shared by the app.
 */
public class XUtils
{
	/** Server time minus phone time, in ms, as last measured by {@link #setServerTime}. */
	private static volatile long serverTimeOffset;

	/** @return the current time, corrected to the server's clock */
	public static long getTime ()
	{
		return System.currentTimeMillis () + serverTimeOffset;
	}

	/** @return a Calendar set to {@link #getTime()} */
	public static Calendar getCalendar ()
	{
		final Calendar calendar = Calendar.getInstance ();
		calendar.setTimeInMillis (getTime ());
		return calendar;
	}

	/** Takes the server's time from a reply to a request sent at the phone time start; the reply is taken to be made halfway through the round trip. */
	public static void setServerTime (final long serverTime, final long start)
	{
		final long now = System.currentTimeMillis ();
		// For example, start 1000, now 1400 and server time 5000 give a midpoint of 1200 and an
		// offset of 3800.
		serverTimeOffset = serverTime - (start + (now - start) / 2);
	}

	/** Null-safe equals. */
	public static boolean equals (final Object a, final Object b)
	{
		// When a is not null, a.equals decides, so b may be null.
		return a == null ? b == null : a.equals (b);
	}

	public static boolean equals (final byte[] a, final byte[] b)
	{
		// Arrays.equals treats two null arrays as equal, and one null array as unequal to any
		// other.
		return Arrays.equals (a, b);
	}

	public static boolean equals (final int[] a, final int[] b)
	{
		return Arrays.equals (a, b);
	}

	public static int countOneBits (final int value)
	{
		return Integer.bitCount (value);
	}

	public static void addAll (final Vector vector, final Object[] items)
	{
		for (final Object item : items)
			vector.addElement (item);
	}

	public static byte[] SHA1Encode (final byte[] data)
	{
		try
		{
			return MessageDigest.getInstance ("SHA-1").digest (data);
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new IllegalStateException (e);
		}
	}

	/** Reads ARGB colours (S32 each) to the end of the input. Entries the input does not hold are taken from defaults. */
	public static int[] readColors (final ByteArrayInput in, final int[] defaults)
	{
		final Vector<Integer> read = new Vector<Integer> ();
		// Values are read while at least four bytes remain; a shorter tail is left unread.
		while (in.remaining () >= 4)
			read.addElement (in.readS32 ());

		// The result is as long as the longer of the two. For example, 2 values read with 4
		// defaults give the read values followed by defaults[2] and defaults[3].
		final int[] r = new int [Math.max (read.size (), defaults.length)];
		for (int i = 0; i < r.length; i++)
			r[i] = i < read.size () ? read.elementAt (i) : defaults[i];

		return r;
	}

	/** @return the colours the server gives, with a transparency in the top byte (0 opaque), as ARGB colours */
	public static int[] convertColors (final int[] colors)
	{
		final int[] r = new int [colors.length];
		for (int i = 0; i < r.length; i++)
			r[i] = colors[i] ^ 0xff000000;

		return r;
	}

	/** @return the time zone of the id, or the phone's when the id is null */
	public static TimeZone getTimeZone (final String id)
	{
		// TimeZone.getTimeZone returns GMT for an id it does not know.
		return id == null ? TimeZone.getDefault () : TimeZone.getTimeZone (id);
	}

	public static void writeColors (final ByteArrayOutput out, final int[] colors)
	{
		for (final int color : colors)
			out.writeS32 (color);
	}

	/** @return the key as a ByteArrayOutput holds it: the modulus, then the public exponent, each p-counted */
	public static byte[] getByteArrayOutput (final RSAPublicKey key)
	{
		final ByteArrayOutput out = new ByteArrayOutput ();
		// BigInteger.toByteArray gives big-endian two's complement with a sign byte where needed,
		// so new BigInteger reads back the same positive value.
		out.writePCountedByteArray (key.getModulus ().toByteArray ());
		out.writePCountedByteArray (key.getPublicExponent ().toByteArray ());
		return out.toByteArray ();
	}

	/** Reads a key written by {@link #getByteArrayOutput(RSAPublicKey)}. */
	public static RSAPublicKeySpec getRSAPublicKeySpec (final byte[] data)
	{
		final ByteArrayInput in = new ByteArrayInput (data);
		// The modulus must be read first, then the exponent, the order in which they were written.
		return new RSAPublicKeySpec (new BigInteger (in.readByteArray ()), new BigInteger (in.readByteArray ()));
	}

	/**
	 * Encrypts data of any length for the holder of the private key: a new AES key encrypts the
	 * data (GCM), and RSA encrypts that key. The result holds the encrypted key, the IV and the
	 * encrypted data, each p-counted.
	 */
	public static byte[] publicEncryptNew (final RSAPublicKeySpec spec, final byte[] data) throws GeneralSecurityException
	{
		final KeyGenerator generator = KeyGenerator.getInstance ("AES");
		// A new 128-bit AES key and a random 12-byte IV are made for every call, and GCM uses a
		// 128-bit tag.
		generator.init (128);
		final SecretKey aes = generator.generateKey ();
		final byte[] iv = new byte [12];
		new SecureRandom ().nextBytes (iv);

		final Cipher rsa = Cipher.getInstance ("RSA/ECB/PKCS1Padding");
		rsa.init (Cipher.ENCRYPT_MODE, KeyFactory.getInstance ("RSA").generatePublic (spec));
		final Cipher gcm = Cipher.getInstance ("AES/GCM/NoPadding");
		gcm.init (Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec (128, iv));

		final ByteArrayOutput out = new ByteArrayOutput ();
		// The parts are written in the order encrypted key, IV, data; privateDecryptNew reads them
		// back in that same order.
		out.writePCountedByteArray (rsa.doFinal (aes.getEncoded ()));
		out.writePCountedByteArray (iv);
		// The GCM output has the authentication tag appended to the ciphertext.
		out.writePCountedByteArray (gcm.doFinal (data));
		return out.toByteArray ();
	}

	/** Decrypts what {@link #publicEncryptNew} made for the key's public half; altered data throws. */
	public static byte[] privateDecryptNew (final RSAPrivateKey key, final byte[] data) throws GeneralSecurityException
	{
		final ByteArrayInput in = new ByteArrayInput (data);
		final Cipher rsa = Cipher.getInstance ("RSA/ECB/PKCS1Padding");
		rsa.init (Cipher.DECRYPT_MODE, key);
		// RSA decryption throws if the key or the padding does not match.
		final SecretKeySpec aes = new SecretKeySpec (rsa.doFinal (in.readByteArray ()), "AES");
		final Cipher gcm = Cipher.getInstance ("AES/GCM/NoPadding");
		gcm.init (Cipher.DECRYPT_MODE, aes, new GCMParameterSpec (128, in.readByteArray ()));
		// A tag that does not match throws AEADBadTagException, and no data is returned.
		return gcm.doFinal (in.readByteArray ());
	}

	private XUtils ()
	{
	}
}
