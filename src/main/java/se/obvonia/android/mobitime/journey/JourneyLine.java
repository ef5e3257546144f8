package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

/**
 * Line information about a link between two stops in a journey
 */
public class JourneyLine implements Serializable {
	/**
	 * Field numbers of the protocol buffer message.
	 */
	private static final int KEY_NAME = 1;
	private static final int KEY_NO = 2;
	private static final int KEY_TRIP_NO = 3;
	private static final int KEY_TRAIN_NO = 4;
	private static final int KEY_OPERATOR_ID = 5;
	private static final int KEY_OPERATOR_NAME = 6;
	private static final int KEY_TYPE_ID = 7;
	private static final int KEY_TYPE_NAME = 8;
	private static final int KEY_TOWARDS = 9;
	private static final int KEY_NOTES = 10;

	/* Holds the name of the train/bus/tram line, can be 1, etc
	 */
	public String name;

	/* Holds the line no */
	public String no;

	/* Holds the trip no */
	public String trip_no;

	/* Holds the train no */
	public String train_no;

	/* Holds the operator id */
	public String operator_id;

	/* Holds the operator name */
	public String operator_name;

	/* Holds the line type id, "0" for walking */
	public String type_id;

	/* Holds the line type name */
	public String type_name;

	/* Holds the destination stop of the line */
	public String towards;

	public JourneyLine() {
	}

	public boolean isWalkingLink() {
		return Integer.toString(0).equals(type_id);
	}

	/**
	 * For example, type_name "Bus", name "1" and towards "X" give "Bus 1 <translated word> X".
	 * Without a type name, only the name starts the text.
	 */
	public String getLineString() {
		String returnee;

		if (type_name != null) {
			returnee = type_name + " " + name;
		} else {
			returnee = name;
		}
		
		if(towards != null) {
			returnee += " " + MobiTimeApplication.instance.getString(R.string.tr_16_215) + " " + towards;
		}
		
		return returnee;
	}

	/**
	 * The byte stream is read in a fixed order, and type_id uses a different length encoding from
	 * the other strings. Reordering these reads shifts every following field.
	 */
	public JourneyLine(ByteArrayInput bia) {
		name = bia.readString();
		type_id = bia.readPCountedString();
		towards = bia.readString();
		type_name = bia.readString();

		ByteArrayInput bia_notes = bia.readPCountedByteArrayInput();
		if (bia_notes != null) {
			// Notes stay null when the stream carries no notes block.
			notes = JourneyLink.readNotes(bia_notes);
		}
	}

	public JourneyLine(ProtocolBufferInput pbi) {
		name = pbi.getString(KEY_NAME);
		no = pbi.getString(KEY_NO);
		trip_no = pbi.getString(KEY_TRIP_NO);
		train_no = pbi.getString(KEY_TRAIN_NO);
		operator_id = pbi.getString(KEY_OPERATOR_ID);
		operator_name = pbi.getString(KEY_OPERATOR_NAME);
		type_id = pbi.getString(KEY_TYPE_ID);
		type_name = pbi.getString(KEY_TYPE_NAME);
		towards = pbi.getString(KEY_TOWARDS);

		ProtocolBufferInput[] pbii_notes = pbi.getProtocolBufferInputArray(KEY_NOTES);
		if (pbii_notes != null) {
			notes = new Note[pbii_notes.length];
			for (int i = 0; i < pbii_notes.length; i++) {
				notes[i] = new Note(pbii_notes[i]);
			}
		}
	}

	/**
	 * Can be null
	 */
	public Note[] notes;

	/**
	 * Sample line with only name, towards and no set. Every other field stays null.
	 */
	public static JourneyLine getFakeJourneyLine() {
		JourneyLine returnee = new JourneyLine();
		returnee.name = "1";
		returnee.towards = "Huskvarna";
		returnee.no = "1";

		return returnee;
	}
	
	/**
	 * For example, "1 Huskvarna". Type name and the translated word are left out here, unlike
	 * getLineString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(name);
		if(towards != null) {
			builder.append(' ');
			builder.append(towards);
		}
		return builder.toString();
	}
}
