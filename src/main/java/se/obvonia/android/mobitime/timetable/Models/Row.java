/*
 * Holds one row of a day type: a sequence of times decoded from a byte block, plus a day mask, a
 * line number byte and an int of note bits. Absent keys give a day mask of 0, a line number of -1
 * and notes of 0. findTime and findTimeIndex scan the times in order and return the first one
 * whose pos matches.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class Row implements Serializable {

	private static final long serialVersionUID = -2942606674347423367L;
	
	public static final byte KEY_TIMES = 1;
	public static final byte KEY_DAYMASK = 2;
	public static final byte KEY_LINENO = 3;
	public static final byte KEY_NOTES = 4;
	
	public Time[] times;
	public byte daymask;
	public byte lineno;
	public int notes;
	
	public Row(ProtocolBufferInput timesnode) {
		ByteArrayInput timesin = timesnode.getByteArrayInput(KEY_TIMES);
		Vector<Time> timesv = new Vector<Time>();
		int prevpos = -1;
		// Each Time is read with the pos of the time before it, starting at -1, so the times must
		// be decoded in stream order.
		while (timesin.remaining() > 0) {
			Time t = Time.readTime(timesin, (short) prevpos);
			prevpos = t.pos;
			timesv.addElement(t);
		}
		times = new Time[timesv.size()];
		timesv.copyInto(times);
		daymask = (byte) timesnode.getInt32(KEY_DAYMASK, 0);
		lineno = (byte) timesnode.getInt32(KEY_LINENO, -1);
		notes = timesnode.getInt32(KEY_NOTES, 0);
	}
	
	/**
	 * Linear scan that returns the first time at this pos, or null when none matches.
	 */
	public Time findTime(int pos) {
		for (int a = 0; a < times.length; a++) {
			Time time = times[a];
			if (time.pos == pos) {
				return time;
			}
		}
		return null;
	}
	
	/**
	 * Index-returning twin of findTime; it returns -1 when no time has this pos.
	 */
	public int findTimeIndex(int pos) {
		for (int a = 0; a < times.length; a++) {
			Time time = times[a];
			if (time.pos == pos) {
				return a;
			}
		}
		return -1;
	}
}
