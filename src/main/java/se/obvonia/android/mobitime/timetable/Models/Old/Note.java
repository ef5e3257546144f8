/*
 * Timetable note that can be read either from a protocol buffer node (KEY_ID, KEY_TEXT, KEY_TYPE)
 * or from the older byte stream; every constructor ends in the three-argument one.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

/**
 * A note: a short id shown beside times, its text and a type (32 low floor, 33 request stop).
 */
public class Note implements Serializable {
	private static final long serialVersionUID = 7853337519846427461L;

	public static final byte KEY_ID = 1;
	public static final byte KEY_TEXT = 2;
	public static final byte KEY_TYPE = 3;

	public String id;
	public String text;
	public byte type;

	public Note(String id, String text, byte type) {
		this.id = id;
		this.text = text;
		this.type = type;
	}

	public Note(String id, String text) {
		this(id, text, (byte) 0);
	}

	public Note(ProtocolBufferInput in) {
		// A missing type field defaults to 0, the same value the two-argument constructor uses.
		this(in.getString(KEY_ID), in.getString(KEY_TEXT), (byte) in.getInt32(KEY_TYPE, 0));
	}

	/**
	 * The older stream form: counted id, counted text, then the type byte.
	 */
	public Note(ByteArrayInput in) {
		// Java evaluates arguments left to right, so the stream is consumed in the order id, text,
		// type.
		this(in.readPCountedString(), in.readPCountedString(), (byte) in.readU8());
	}

	/**
	 * "id - text", or the text alone when there is no id.
	 */
	public String getNoteDesc() {
		return id != null ? id + " - " + text : text;
	}
}
