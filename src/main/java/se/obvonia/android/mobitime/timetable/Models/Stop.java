/*
 * Stop of a direction built from a protocol buffer node: name, id and info are plain string
 * fields, and the notes come from the KEY_NOTE entries through Timetable.readNotes.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ProtocolBufferInput;

/**
 * A stop of a direction, with the notes its times' stop note masks address.
 */
public class Stop implements Serializable {

	private static final long serialVersionUID = 3150912745212381139L;

	public static final byte KEY_NAME = 1;
	public static final byte KEY_ID = 2;
	public static final byte KEY_NOTE = 3;
	public static final byte KEY_INFO = 4;

	public String name;
	public String id;
	public Note[] notes;
	/* Extra lines about the stop, separated by '\n' */
	public String info;

	public Stop(ProtocolBufferInput stopnode) {
		name = stopnode.getString(KEY_NAME);
		id = stopnode.getString(KEY_ID);
		info = stopnode.getString(KEY_INFO);
		ProtocolBufferInput[] notenodes = stopnode.getProtocolBufferInputArray(KEY_NOTE);
		// With no note entries, notes stays null rather than empty, so readers must check for
		// null.
		if (notenodes != null) {
			notes = Timetable.readNotes(notenodes);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
