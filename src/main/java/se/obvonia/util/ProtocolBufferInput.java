/*
 * Decodes the protocol buffer wire format from a byte array into a map from field number to value,
 * then offers typed getters over that map. The constructors parse the whole input at once:
 * readValue reads each tag varint, readValue0 reads the value by wire type through the varint,
 * fixed and length-delimited readers, and repeated field numbers are gathered into a Vector.
 * Getters convert lazily: get turns a Vector into an Object[], and the array getters decode packed
 * or repeated values into primitive arrays and store the result back under the same key, so the
 * map is shared mutable state and the methods that rewrite it are synchronized. Nested messages
 * stay as byte arrays until a getter or toString parses them with a fresh instance.
 */
package se.obvonia.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

// If there are objects with the same token number then there will be an array of those.
public class ProtocolBufferInput
{
	/**
	 * Range of private field numbers.
	 */
	public final static int PRIVATE_KEY_START = 16384, PRIVATE_KEY_END = 16400;

	/**
	 * Bytes being parsed; the constructors keep the caller's array itself rather than a copy, and
	 * getInput returns that same array.
	 */
	protected byte[] array;
	/**
	 * pos is the next byte to read and end is one past the last readable byte, so remaining() is
	 * end - pos and every read goes through require against that bound.
	 */
	protected int pos, end;
	/**
	 * Field number to value: Long for varint and fixed64, Integer for fixed32, byte[] for
	 * length-delimited, a Vector for repeats until get turns it into an Object[], or a primitive
	 * array stored by an array getter.
	 */
	protected IntegerMap map;

	/**
	 * Wire types 3 and 4 have no constant here, so readValue0 rejects them like any unknown type.
	 */
	public final static int TYPE_VARINT = 0;
	public final static int TYPE_FIXED_64BIT = 1;
	public final static int TYPE_LENGTH_DELIMITED = 2;
	public final static int TYPE_FIXED_32BIT = 5;

	protected ProtocolBufferInput()
	{
	}

	/**
	 * Skips parsing entirely, leaving no input array; every getter then finds no field and
	 * toString gives "{}".
	 */
	public static ProtocolBufferInput createEmpty()
	{
		ProtocolBufferInput r = new ProtocolBufferInput();
		r.map = new IntegerMap();
		return r;
	}

	public ProtocolBufferInput(byte a[])
	{
		init(a, 0, a.length);
	}

	public ProtocolBufferInput(byte a[], int p, int l)
	{
		init(a, p, l);
	}

	/**
	 * Parses eagerly from p to p + l; the map field is set only after the loop ends, so malformed
	 * data throws out of the constructor.
	 */
	protected void init(byte a[], int p, int l)
	{
		array = a;
		pos = p;
		end = p + l;
		IntegerMap m = new IntegerMap();
		while (remaining() > 0)
		{
			readValue(m);
		}
		map = m;
	}

	public byte[] getInput()
	{
		return array;
	}

	/**
	 * Parse one value, add it to the map and return the field.
	 */
	protected long readValue(IntegerMap m)
	{
		// The tag packs the field number above three wire-type bits: tag 0x12 (18) gives field 2
		// and type 2, a length-delimited value.
		long x = readVarint();
		long f = x >> 3;
		int t = (int)(0x7L & x);
		Object v = readValue0(t);
		int key = (int)f;
		// First occurrence is stored as is, the second wraps both in a Vector, and later ones are
		// appended to that Vector in place, which is why that branch returns without calling put.
		Object old = m.get(key);
		if (old != null)
		{
			if (old instanceof Vector)
			{
				((Vector)old).addElement(v);
				return f;
			}
			Vector r = new Vector();
			r.addElement(old);
			r.addElement(v);
			v = r;
		}
		m.put(key, v);
		return f;
	}

	/**
	 * Reads one value of wire type t at pos: varint and fixed64 become Long, fixed32 becomes
	 * Integer, length-delimited becomes a new byte[]; any other type throws
	 * IllegalArgumentException.
	 */
	protected Object readValue0(int t)
	{
		Object v;
		switch (t)
		{
			case TYPE_VARINT:
				v = new Long(readVarint());
				break;
			case TYPE_FIXED_32BIT:
				v = new Integer(readFixed32());
				break;
			case TYPE_FIXED_64BIT:
				v = new Long(readFixed64());
				break;
			case TYPE_LENGTH_DELIMITED:
				v = readByteArray();
				break;
			default:
				throw new IllegalArgumentException("Invalid type=" + t);
		}
		return v;
	}

	public String toString()
	{
		return toString("");
	}

	private String toString(String ident)
	{
		if (map.size() == 0)
		{
			return "{}";
		}
		StringBuilder r = new StringBuilder();
		r.append('{');
		int[] keys = map.keys();
		// The loop has no bound; it stops when keys[i] runs past the last key and the resulting
		// ArrayIndexOutOfBoundsException is turned into a break.
		for (int i = 0;; i++)
		{
			try
			{
				int key = keys[i];
				toString(r, ident + "  ", key, map.get(key));
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				break;
			}
		}
		r.append('\n');
		r.append(ident);
		r.append('}');
		return r.toString();
	}

	/**
	 * Repeated values expand into one key=value line per element, so a field seen three times
	 * prints three entries with the same key.
	 */
	private void toString(StringBuilder r, String ident, int key, Object v)
	{
		if (v instanceof Vector)
		{
			for (Object value : (Vector)v)
			{
				toString(r, ident, key, value);
			}
		}
		else if (v instanceof byte[][])
		{
			byte[][] a = (byte[][])v;
			for (byte[] value : a)
			{
				toString(r, ident, key, value);
			}
		}
		else
		{
			// r holds only '{' before the first entry, so a length of 1 means no comma is needed
			// yet.
			if (r.length() > 1)
			{
				r.append(',');
			}
			r.append('\n');
			r.append(ident);
			r.append(key);
			r.append('=');
			if (v == this)
			{
				r.append("(this PB)");
			}
			else if (v instanceof byte[])
			{
				// The constructor parses the bytes as a message and the result prints recursively
				// at the deeper indent; if parsing throws, the bytes are shown as hex and as a
				// string instead.
				try
				{
					ProtocolBufferInput k = new ProtocolBufferInput((byte[])v);
					r.append(k.toString(ident));
				}
				catch (Exception e)
				{
					r.append("HEX:");
					r.append(StringUtils.hexEncode((byte[])v));
					r.append("  \"");
					r.append(ByteArrayInput.getString((byte[])v));
					r.append('"');
				}
			}
			else
			{
				r.append(v.toString());
			}
		}
	}

	protected int remaining()
	{
		return end - pos;
	}

	/**
	 * Throws before any read would pass end, so a truncated value fails with
	 * IndexOutOfBoundsException even when the array itself holds more bytes after end.
	 */
	private void require(int l) throws IndexOutOfBoundsException
	{
		if (l > remaining())
		{
			throw new IndexOutOfBoundsException("End of input");
		}
	}

	/**
	 * Little-endian base-128: the low seven bits of each byte land at shift s and a set high bit
	 * means another byte follows. Bytes 0x96 0x01 give 0x16, then 1 << 7, so 150.
	 */
	private long readVarint()
	{
		long r = 0;
		int s = 0;
		for (;;)
		{
			long b = readByte();
			if (0 == (0x80L & b))
			{
				return r | (b << s);
			}
			r |= ((b & 0x7f) << s);
			s += 7;
			// The shift runs 0, 7, ..., 63, so a tenth byte is read at shift 63; if that byte
			// still has its high bit set, s becomes 70 and the varint is refused.
			if (s > 64)
			{
				throw new IllegalArgumentException("Variable length quantity is too long");
			}
		}
	}

	private long readFixed64()
	{
		// Least significant byte first; each byte is masked to 0..255 before shifting so sign
		// extension cannot reach higher bits, and since the shifted bytes never overlap, + gives
		// the same result as |.
		require(8);
		byte[] k = array;
		return ((0xffL & k[pos++]) << 0) + ((0xffL & k[pos++]) << 8) + ((0xffL & k[pos++]) << 16) + ((0xffL & k[pos++]) << 24)
				+ ((0xffL & k[pos++]) << 32) + ((0xffL & k[pos++]) << 40) + ((0xffL & k[pos++]) << 48) + ((0xffL & k[pos++]) << 56);
	}

	private int readFixed32()
	{
		require(4);
		byte[] k = array;
		return ((0xff & k[pos++]) << 0) + ((0xff & k[pos++]) << 8) + ((0xff & k[pos++]) << 16) + ((0xff & k[pos++]) << 24);
	}

	/**
	 * A varint length prefix is followed by that many bytes, copied into a new array so the value
	 * does not share the input buffer; pos then moves past them.
	 */
	protected byte[] readByteArray()
	{
		int l = (int)readVarint();
		require(l);
		byte[] k = new byte[l];
		System.arraycopy(array, pos, k, 0, l);
		pos += l;
		return k;
	}

	private int readByte()
	{
		require(1);
		return 0xff & array[pos++];
	}

	/**
	 * Replaces the Vector in the map with an Object[] in the same order, so the conversion happens
	 * once per key.
	 */
	private Object[] toArray(int key, Vector v)
	{
		Object[] r = new Object[v.size()];
		v.copyInto(r);
		map.put(key, r);
		return r;
	}

	public int[] getKeys()
	{
		return map.keys();
	}

	/**
	 * Returns Long, Integer, byte[], an Object[] for repeated fields, a primitive array left by an
	 * earlier array getter, or null when the key is absent.
	 */
	public synchronized Object get(int key)
	{
		Object v = map.get(key);
		if (v instanceof Vector)
		{
			v = toArray(key, (Vector)v);
		}
		return v;
	}

	/**
	 * Precondition: the field occurred more than once; a single value is not an Object[] and the
	 * cast fails.
	 */
	public Object[] getArray(int key)
	{
		return (Object[])get(key);
	}

	/**
	 * Any nonzero value is true; this form throws through getInt64 when the field is absent.
	 */
	public boolean getBoolean(int key)
	{
		return 0 != getInt64(key);
	}

	public boolean getBoolean(int key, boolean value)
	{
		return 0 != getInt64(key, value ? 1 : 0);
	}

	public Boolean getBooleanObject(int key)
	{
		Long v = getLong(key);
		if (v == null)
		{
			return null;
		}
		return 0 != v;
	}

	/**
	 * For a repeated field the last occurrence wins, so values 1 then 5 give 5; absent gives null,
	 * and a fixed32 Integer fails the cast.
	 */
	public Long getLong(int key)
	{
		Object v = get(key);
		if (v instanceof Object[])
		{
			Object[] k = (Object[])v;
			return (Long)k[k.length - 1];
		}
		return (Long)v;
	}

	/**
	 * Elements keep wire order; a single value is wrapped in a one-element array.
	 */
	public Long[] getLongArray(int key)
	{
		Object v = get(key);
		if (v instanceof Object[])
		{
			Object[] k = (Object[])v;
			Long[] r = new Long[k.length];
			System.arraycopy(k, 0, r, 0, k.length);
			return r;
		}
		if (v == null)
		{
			return null;
		}
		return new Long[]{(Long)v};
	}

	public long getInt64(int key)
	{
		Long v = getLong(key);
		if (v == null)
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return v;
	}

	public long getInt64(int key, long v)
	{
		Long l = getLong(key);
		if (l == null)
		{
			return v;
		}
		return l;
	}

	/**
	 * Accepts unpacked, packed and mixed encodings: Long elements are added directly and byte[]
	 * elements are decoded as runs of varints, in wire order, so 7 followed by packed bytes 0x01
	 * 0x02 gives {7, 1, 2}. Elements of other types are skipped. A lone Long is returned without
	 * being stored; the other results replace the map entry.
	 */
	public synchronized long[] getInt64Array(int key)
	{
		Object v = get(key);
		if (v instanceof long[])
		{
			return (long[])v;
		}
		if (v == null)
		{
			return null;
		}
		if (v instanceof Long)
		{
			long[] r = new long[1];
			r[0] = (Long)v;
			return r;
		}
		if (v instanceof byte[])
		{
			ArrayList<Long> k = new ArrayList<Long>();
			getInt64Array(k, (byte[])v);
			long[] r = getInt64Array(k);
			map.put(key, r);
			return r;
		}
		if (v instanceof byte[][])
		{
			byte[][] k = (byte[][])v;
			ArrayList<Long> r = new ArrayList<Long>();
			for (int i = 0; i < k.length; i++)
			{
				getInt64Array(r, k[i]);
			}
			long[] result = getInt64Array(r);
			map.put(key, result);
			return result;
		}
		if (!(v instanceof Object[]))
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		Object[] k = (Object[])v;
		ArrayList<Long> r = new ArrayList<Long>();
		for (int i = 0; i < k.length; i++)
		{
			Object z = k[i];
			if (z instanceof Long)
			{
				r.add((Long)z);
			}
			else if (z instanceof byte[])
			{
				getInt64Array(r, (byte[])z);
			}
		}
		long[] result = getInt64Array(r);
		map.put(key, result);
		return result;
	}

	/**
	 * Uses the no-argument constructor so the bytes are not parsed as tagged fields; pos stays 0
	 * and every byte belongs to a varint.
	 */
	private static void getInt64Array(ArrayList<Long> r, byte[] k)
	{
		ProtocolBufferInput m = new ProtocolBufferInput();
		m.array = k;
		m.end = k.length;
		while (m.remaining() > 0)
		{
			r.add(m.readVarint());
		}
	}

	private static long[] getInt64Array(ArrayList<Long> k)
	{
		long[] result = new long[k.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = k.get(i);
		}
		return result;
	}

	/**
	 * Fixed64 values are stored as Long just like varints, so the same lookup applies.
	 */
	public long getFixedInt64(int key)
	{
		return getInt64(key);
	}

	public long getFixedInt64(int key, long v)
	{
		return getInt64(key, v);
	}

	/**
	 * Reinterprets the 64 stored bits as a double; throws when the field is absent.
	 */
	public double getDouble(int key)
	{
		return Double.longBitsToDouble(getFixedInt64(key));
	}

	public double getDouble(int key, double v)
	{
		Long l = getLong(key);
		if (l == null)
		{
			return v;
		}
		return Double.longBitsToDouble(l);
	}

	public synchronized double[] getDoubleArray(int key)
	{
		Object v = get(key);
		if (v instanceof double[])
		{
			return (double[])v;
		}
		if (v == null)
		{
			return null;
		}
		if (v instanceof Long)
		{
			double[] r = new double[1];
			r[0] = Double.longBitsToDouble((Long)v);
			return r;
		}
		if (v instanceof byte[])
		{
			// A packed field holds eight little-endian bytes per double.
			ProtocolBufferInput m = new ProtocolBufferInput();
			m.array = (byte[])v;
			m.end = m.array.length;
			// The count rounds down, so 20 bytes give two doubles and the last four bytes are
			// ignored.
			double[] r = new double[m.end / 8];
			for (int i = 0; i < r.length; i++)
			{
				r[i] = Double.longBitsToDouble(m.readFixed64());
			}
			map.put(key, r);
			return r;
		}
		if (!(v instanceof Object[]))
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		// Each unpacked element must be a Long and is converted bit for bit.
		Object[] k = (Object[])v;
		double[] r = new double[k.length];
		for (int i = 0; i < r.length; i++)
		{
			r[i] = Double.longBitsToDouble((Long)k[i]);
		};
		map.put(key, r);
		return r;
	}

	public Integer getInteger(int key)
	{
		return (Integer)get(key);
	}

	/**
	 * Keeps the low 32 bits: a negative int32 arrives as a 64-bit varint, so -1 comes back as -1,
	 * while 2^32 + 5 would give 5.
	 */
	public int getInt32(int key)
	{
		Long l = getLong(key);
		if (l == null)
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return (int)(long)l;
	}

	public int getInt32(int key, int v)
	{
		Long l = getLong(key);
		if (l == null)
		{
			return v;
		}
		return (int)(long)l;
	}

	/**
	 * Follows getInt64Array case by case, narrowing each value to int.
	 */
	public synchronized int[] getInt32Array(int key)
	{
		Object v = get(key);
		if (v instanceof int[])
		{
			return (int[])v;
		}
		if (v == null)
		{
			return null;
		}
		if (v instanceof Long)
		{
			int[] r = new int[1];
			r[0] = ((int)(long)(Long)v);
			return r;
		}
		if (v instanceof byte[])
		{
			ArrayList<Integer> k = new ArrayList<Integer>();
			getInt32Array(k, (byte[])v);
			int[] r = getInt32Array(k);
			map.put(key, r);
			return r;
		}
		if (v instanceof byte[][])
		{
			byte[][] k = (byte[][])v;
			ArrayList<Integer> r = new ArrayList<Integer>();
			for (int i = 0; i < k.length; i++)
			{
				getInt32Array(r, k[i]);
			}
			int[] result = getInt32Array(r);
			map.put(key, result);
			return result;
		}
		if (!(v instanceof Object[]))
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		Object[] k = (Object[])v;
		ArrayList<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < k.length; i++)
		{
			Object z = k[i];
			if (z instanceof Long)
			{
				r.add((int)(long)(Long)z);
			}
			else if (z instanceof byte[])
			{
				getInt32Array(r, (byte[])z);
			}
		}
		int[] result = getInt32Array(r);
		map.put(key, result);
		return result;
	}

	private static void getInt32Array(ArrayList<Integer> r, byte[] k)
	{
		ProtocolBufferInput m = new ProtocolBufferInput();
		m.array = k;
		m.end = k.length;
		while (m.remaining() > 0)
		{
			r.add((int)m.readVarint());
		}
	}

	private static int[] getInt32Array(ArrayList<Integer> k)
	{
		int[] result = new int[k.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = k.get(i);
		}
		return result;
	}

	/**
	 * Fixed32 values are stored as Integer, so this reads through getInteger rather than getLong;
	 * absent throws.
	 */
	public int getFixedInt32(int key)
	{
		Integer v = getInteger(key);
		if (v == null)
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return v;
	}

	public int getFixedInt32(int key, int v)
	{
		Integer l = getInteger(key);
		if (l == null)
		{
			return v;
		}
		return l;
	}

	/**
	 * A single Integer is wrapped without being stored; repeated Integers and packed bytes are
	 * converted and replace the map entry.
	 */
	public synchronized int[] getFixedInt32Array(int key)
	{
		Object v = get(key);
		if (v instanceof Integer)
		{
			return new int[]{((Integer)v)};
		}
		if (v instanceof Object[])
		{
			Object[] k = (Object[])v;
			int[] r = new int[k.length];
			for (int i = 0; i < r.length; i++)
			{
				r[i] = (Integer)k[i];
			};
			map.put(key, r);
			return r;
		}
		if (v instanceof int[])
		{
			return (int[])v;
		}
		if (v instanceof byte[])
		{
			byte[] k = (byte[])v;
			// Four little-endian bytes per value, count rounded down; bytes 0x01 0x00 0x00 0x80
			// give 0x80000001, a negative int.
			int[] r = new int[k.length / 4];
			int i = 0;
			for (int j = 0; j < r.length; j++, i += 4)
			{
				int u = ((0xff & k[i + 0]) << 0);
				int w = (0xff & k[i + 1]);
				u += (w << 8);
				w = (0xff & k[i + 2]);
				u += (w << 16);
				w = (0xff & k[i + 3]);
				u += (w << 24);
				r[j] = u;
			};
			map.put(key, r);
			return r;
		}
		if (v instanceof byte[][])
		{
			byte[][] k = (byte[][])v;
			Vector vector = new Vector();
			for (int i = 0; i < k.length; i++)
			{
				readFixed32Array(vector, k[i]);
			}
			int[] r = new int[vector.size()];
			for (int i = 0; i < r.length; i++)
			{
				r[i] = (Integer)vector.get(i);
			}
			map.put(key, r);
			return r;
		}
		if (v != null)
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return null;
	}

	private static void readFixed32Array(Vector v, byte[] k)
	{
		int j = 0;
		// Four bytes are consumed per value
		for (int i = 0; i < k.length; i += 4)
		{
			int u = ((0xff & k[j++]) << 0);
			int w = (0xff & k[j++]);
			u += (w << 8);
			w = (0xff & k[j++]);
			u += (w << 16);
			w = (0xff & k[j++]);
			u += (w << 24);
			v.add(new Integer(u));
		}
	}

	/**
	 * Reinterprets the 32 bits of a fixed32 field as a float.
	 */
	public float getFloat(int key)
	{
		return Float.intBitsToFloat(getFixedInt32(key));
	}

	public float getFloat(int key, float v)
	{
		Integer i = getInteger(key);
		if (i == null)
		{
			return v;
		}
		return Float.intBitsToFloat(i);
	}

	/**
	 * The stored varint is zigzag encoded and is decoded before returning; absent throws.
	 */
	public long getSInt64(int key)
	{
		Long l = getLong(key);
		if (l == null)
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		return getSInt64FromZigZag(l);
	}

	public long getSInt64(int key, long v)
	{
		Long l = getLong(key);
		if (l == null)
		{
			return v;
		}
		return getSInt64FromZigZag(l);
	}

	/**
	 * Decodes as 64 bits and keeps the low 32; with a default, the default is returned unchanged
	 * when absent.
	 */
	public int getSInt32(int key)
	{
		return (int)getSInt64(key);
	}

	public int getSInt32(int key, int value)
	{
		return (int)getSInt64(key, value);
	}

	/**
	 * Same case handling as getInt32Array, but each varint is zigzag decoded first, so packed
	 * bytes 0x03 0x04 give {-2, 2}.
	 */
	public synchronized int[] getSInt32Array(int key)
	{
		Object v = get(key);
		if (v instanceof int[])
		{
			return (int[])v;
		}
		if (v == null)
		{
			return null;
		}
		if (v instanceof Long)
		{
			int[] r = new int[1];
			r[0] = ((int)getSInt64FromZigZag((Long)v));
			return r;
		}
		if (v instanceof byte[])
		{
			byte[] k = (byte[])v;
			ArrayList<Integer> r = new ArrayList<Integer>();
			readSInt32Array(r, k);
			int[] result = getInt32Array(r);
			map.put(key, result);
			return result;
		}
		if (v instanceof byte[][])
		{
			byte[][] k = (byte[][])v;
			ArrayList<Integer> r = new ArrayList<Integer>();
			for (int i = 0; i < k.length; i++)
			{
				readSInt32Array(r, k[i]);
			}
			int[] result = getInt32Array(r);
			map.put(key, result);
			return result;
		}
		if (!(v instanceof Object[]))
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		Object[] k = (Object[])v;
		ArrayList<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < k.length; i++)
		{
			Object z = k[i];
			if (z instanceof Long)
			{
				r.add(((int)getSInt64FromZigZag((Long)z)));
			}
			else if (z instanceof byte[])
			{
				readSInt32Array(r, (byte[])z);
			}
		}
		int[] result = getInt32Array(r);
		map.put(key, result);
		return result;
	}

	/**
	 * Keeps occurrences apart: each packed byte[] becomes one row and each unpacked Long a
	 * one-element row, so packed 0x02 0x04 followed by varint 0x01 gives {{1, 2}, {-1}}. A single
	 * byte[] gives a one-row matrix.
	 */
	public synchronized int[][] getSInt32Matrix(int key)
	{
		Object v = get(key);
		if (v == null)
		{
			return null;
		}
		if (v instanceof int[][])
		{
			return (int[][])v;
		}
		if (v instanceof Long)
		{
			return new int[][]{
					{
							((int)getSInt64FromZigZag((Long)v))
					}
			};
		}
		if (v instanceof Integer)
		{
			return new int[][]{
					{
							((int)getSInt64FromZigZag((int)v))
					}
			};
		}
		if (v instanceof byte[])
		{
			byte[] k = (byte[])v;
			ArrayList<Integer> r = new ArrayList<Integer>();
			readSInt32Array(r, k);
			int[][] result = new int[][]{
					getInt32Array(r)
			};
			map.put(key, result);
			return result;
		}
		if (!(v instanceof Object[]))
		{
			throw new IllegalArgumentException(FIELD_NOT_FOUND_ + key);
		}
		Object[] k = (Object[])v;
		ArrayList<int[]> r = new ArrayList<int[]>();
		for (int i = 0; i < k.length; i++)
		{
			Object z = k[i];
			if (z instanceof Long)
			{
				r.add(new int[]{((int)getSInt64FromZigZag((Long)z))});
			}
			else if (z instanceof byte[])
			{
				ArrayList<Integer> a = new ArrayList<Integer>();
				readSInt32Array(a, (byte[])z);
				int[] b = getInt32Array(a);
				r.add(b);
			}
		}
		int[][] result = new int[r.size()][];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = r.get(i);
		}
		map.put(key, result);
		return result;
	}

	/**
	 * Fresh instance starting at 0 over the packed bytes; each varint is zigzag decoded and
	 * narrowed.
	 */
	private static void readSInt32Array(ArrayList<Integer> r, byte[] k)
	{
		ProtocolBufferInput m = new ProtocolBufferInput();
		m.array = k;
		m.end = k.length;
		while (m.remaining() > 0)
		{
			r.add((int)getSInt64FromZigZag(m.readVarint()));
		}
	}

	/**
	 * Like getLong, a repeated field yields its last occurrence.
	 */
	public byte[] getByteArray(int key)
	{
		Object v = get(key);
		if (v instanceof Object[])
		{
			Object[] k = (Object[])v;
			return (byte[])k[k.length - 1];
		}
		return (byte[])v;
	}

	public byte[][] getByteArrayArray(int key)
	{
		Object v = get(key);
		if (v instanceof Object[])
		{
			Object[] k = (Object[])v;
			byte[][] r = new byte[k.length][];
			System.arraycopy(k, 0, r, 0, k.length);
			return r;
		}
		if (v == null)
		{
			return null;
		}
		return new byte[][]{
				(byte[])v
		};
	}

	/**
	 * Decoding of the bytes is left to ByteArrayInput.getString; null when absent.
	 */
	public String getString(int key)
	{
		byte[] b = getByteArray(key);
		if (b == null)
		{
			return null;
		}
		return ByteArrayInput.getString(b);
	}

	public String getString(int key, String v)
	{
		byte[] b = getByteArray(key);
		if (b == null)
		{
			return v;
		}
		return ByteArrayInput.getString(b);
	}

	public String[] getStringArray(int key)
	{
		Object v = get(key);
		if (v instanceof Object[])
		{
			Object[] k = (Object[])v;
			String[] r = new String[k.length];
			for (int i = 0; i < k.length; i++)
			{
				r[i] = ByteArrayInput.getString((byte[])k[i]);
			}
			return r;
		}
		if (v == null)
		{
			return null;
		}
		return new String[]{
				ByteArrayInput.getString((byte[])v)
		};
	}

	/**
	 * Parses the last occurrence eagerly as a nested message, so malformed bytes throw here.
	 */
	public ProtocolBufferInput getProtocolBufferInput(int key)
	{
		byte[] e = getByteArray(key);
		if (e == null)
		{
			return null;
		}
		return new ProtocolBufferInput(e);
	}

	/**
	 * Each occurrence is parsed separately, in wire order.
	 */
	public ProtocolBufferInput[] getProtocolBufferInputArray(int key)
	{
		Object v = get(key);
		if (v instanceof Object[])
		{
			Object[] k = (Object[])v;
			ProtocolBufferInput[] r = new ProtocolBufferInput[k.length];
			for (int i = 0; i < k.length; i++)
			{
				r[i] = new ProtocolBufferInput((byte[])k[i]);
			}
			return r;
		}
		if (v == null)
		{
			return null;
		}
		return new ProtocolBufferInput[]{
				new ProtocolBufferInput((byte[])v)
		};
	}

	public ByteArrayInput getByteArrayInput(int key)
	{
		byte[] e = getByteArray(key);
		if (e == null)
		{
			return null;
		}
		return new ByteArrayInput(e);
	}

	public ByteArrayInput[] getByteArrayInputArray(int key)
	{
		Object v = get(key);
		if (v instanceof Object[])
		{
			Object[] k = (Object[])v;
			ByteArrayInput[] r = new ByteArrayInput[k.length];
			for (int i = 0; i < k.length; i++)
			{
				r[i] = new ByteArrayInput((byte[])k[i]);
			}
			return r;
		}
		if (v == null)
		{
			return null;
		}
		return new ByteArrayInput[]{
				new ByteArrayInput((byte[])v)
		};
	}

	/**
	 * Same decoding as the instance readVarint, but each byte comes from one IOUtils.read call on
	 * the stream.
	 */
	public static long readVarint(InputStream is) throws IOException
	{
		long r = 0;
		int s = 0;
		for (;;)
		{
			long b = IOUtils.read(is);
			if (0 == (0x80L & b))
			{
				return r | (b << s);
			}
			r |= ((b & 0x7f) << s);
			s += 7;
			if (s > 64)
			{
				throw new IllegalArgumentException("Variable length quantity is too long");
			}
		}
	}

	public static String toString(byte[] b)
	{
		return toString(b, 0, b.length);
	}

	public static String toString(byte[] b, int p, int l)
	{
		StringBuilder r = new StringBuilder();
		toString(r, "  ", b, p, l);
		return r.toString();
	}

	/**
	 * Dumps fields in wire order without building a map, so repeated fields stay separate entries.
	 * Text goes to j first and reaches r only after a full parse; on any exception the partial
	 * text is dropped and this range is shown as hex and string. Each nested call has its own try,
	 * so bytes that are not a message only turn that one value into hex.
	 */
	private static void toString(StringBuilder r, String ident, byte[] b, int p, int l)
	{
		StringBuilder j = new StringBuilder();
		try
		{
			j.append('{');
			ProtocolBufferInput m = new ProtocolBufferInput();
			m.array = b;
			m.pos = p;
			m.end = p + l;
			boolean appendComma = false;
			while (m.remaining() > 0)
			{
				long x = m.readVarint();
				long f = x >> 3;
				int t = (int)(0x7L & x);
				Object v = m.readValue0(t);
				if (appendComma)
				{
					j.append(',');
				}
				j.append('\n');
				j.append(ident);
				j.append(f);
				j.append('=');
				if (v instanceof byte[])
				{
					toString(j, ident + "  ", (byte[])v, 0, ((byte[])v).length);
				}
				else
				{
					j.append(v.toString());
				}
				appendComma = true;
			}
			j.append('\n');
			// The closing brace sits two spaces left of the entries; the top call passes "  ", so
			// the outermost brace lands at column 0.
			j.append(ident.substring(2));
			j.append('}');
			r.append(j);
		}
		catch (Exception e)
		{
			r.append("HEX:");
			r.append(StringUtils.hexEncode(b, p, l));
			r.append("  \"");
			r.append(ByteArrayInput.getString(b, p, l));
			r.append('"');
		}
	}

	/**
	 * s << 63 >> 63 is all ones when the low bit is set, else zero; XOR and shift undo zigzag, and
	 * the final XOR clears the sign copied by the arithmetic shift. s = 3 gives ~3 = -4, then -2;
	 * s = 4 gives 2.
	 */
	private static long getSInt64FromZigZag(long s)
	{
		return (s << 63 >> 63 ^ s) >> 1 ^ (s & 0x8000000000000000L);
	}
	private final static String FIELD_NOT_FOUND_ = "Field not found key=";
}
