/*
 * Timetable parser that extends the base reader with the list of directions, one Direction per
 * KEY_DIRECTION node.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.IOException;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A timetable with its directions. directions stays null when the data holds none.
 */
public class Timetable extends AbstractTimetable {

	private static final long serialVersionUID = 5028339513066157211L;

	// No initializer: readInput fills this inside the super constructor.
	public Direction[] directions;

	public Timetable(byte[] data) throws IOException {
		super(data);
	}

	@Override
	protected void readInput(ProtocolBufferInput tree) {
		super.readInput(tree);
		ProtocolBufferInput[] dirnodes = tree.getProtocolBufferInputArray(KEY_DIRECTION);
		if (dirnodes != null) {
			Direction[] temp = new Direction[dirnodes.length];
			for (int a = 0; a < dirnodes.length; a++) {
				temp[a] = new Direction(dirnodes[a]);
			}
			// Assigned only after every Direction has parsed, so a failure partway through leaves
			// directions unset rather than half filled.
			directions = temp;
		}
	}
}
