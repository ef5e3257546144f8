/*
 * Wraps one stop's timetable bytes; all reading is done by the AbstractTimetable constructor, and
 * its IOException is passed on to the caller.
 */
package se.obvonia.android.mobitime.timetable.stoptimetable.Models;

import java.io.IOException;

import se.obvonia.android.mobitime.timetable.Models.AbstractTimetable;

/**
 * The timetable of one stop; the stop views use the note and time helpers it inherits.
 */
public class StopTimetable extends AbstractTimetable {

	private static final long serialVersionUID = -3046395187431553263L;

	public StopTimetable(byte[] data) throws IOException {
		super(data);
	}
}
