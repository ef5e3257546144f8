/*
 * Chooses the map sign for a link from its place in the journey and whether it is a walk.
 */
package se.obvonia.android.mobitime.journey.Helpers;

import se.obvonia.android.mobitime.journey.Models.Journey;

public class JourneyHelper {

    /** The parts a journey's links begin, each with its own sign on the map. */
    public static final int PART_START = 0, PART_WALK = 1, PART_CHANGE = 2;

    /** What part of the journey the link at the index begins: the start, a walk or a change. */
    public static int getPartType(int linkIndex, Journey journey) {
        // A walk wins over position, so a walking first link gives PART_WALK rather than
        // PART_START. linkIndex must lie within journey.links, and that link must have a
        // journeyLine.
        if (journey.links[linkIndex].journeyLine.isWalkingLink()) {
            return PART_WALK;
        }
        return linkIndex == 0 ? PART_START : PART_CHANGE;
    }
}
