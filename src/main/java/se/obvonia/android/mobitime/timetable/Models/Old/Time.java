/*
 * Old-format time that holds only its minutes, read from one unsigned packed value.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;

import se.obvonia.util.ByteArrayInput;

/**
 * A time of the older format: packed minutes after midnight.
 */
public class Time implements Serializable {
	private static final long serialVersionUID = -1254085527014418931L;

	public short minutes;

	public static Time readTime(ByteArrayInput in) {
		Time t = new Time();
		// The value is narrowed to short, so only values up to 32767 keep their sign.
		t.minutes = (short) in.readUPacked();
		return t;
	}
}
