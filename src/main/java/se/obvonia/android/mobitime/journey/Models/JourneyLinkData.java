/*
 * An immutable value that holds one point the map can select. The constructor checks nothing, so
 * partType should be one of JourneyHelper's PART_ constants, and link should be the entry at
 * linkIndex in its journey's links.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.JourneyNode;

/**
 * A point of a journey that the map can select: a stop of a link, its time and what part of the
 * journey it begins (JourneyHelper.getPartType).
 */
public class JourneyLinkData implements Serializable {

    public final int index;
    public final JourneyNode node;
    public final String time;
    public final int partType;
    public final int linkIndex;
    public final JourneyLink link;
    /** True when the point is where the link arrives rather than where it leaves. */
    public final boolean arrival;

    public JourneyLinkData(int index, JourneyNode node, String time, int partType, int linkIndex, JourneyLink link, boolean arrival) {
        this.index = index;
        this.node = node;
        // The time is stored as given, separately from node, so the node's time is not read again.
        this.time = time;
        this.partType = partType;
        this.linkIndex = linkIndex;
        this.link = link;
        this.arrival = arrival;
    }
}
