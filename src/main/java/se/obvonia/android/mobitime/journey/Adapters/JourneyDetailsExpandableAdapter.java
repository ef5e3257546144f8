/*
 * Static helpers that turn a JourneyLink into the line style and text of a details row.
 * isLinkDotted and getLineString read link.journeyLine, so the link must carry a line unless it is
 * the last row.
 */
package se.obvonia.android.mobitime.journey.Adapters;

import android.content.Context;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;

/** How the rows of a journey's links read. */
public class JourneyDetailsExpandableAdapter {

    /** Walks are drawn with a dotted line. */
    public static boolean isLinkDotted(JourneyLink link) {
        return link.journeyLine.isWalkingLink();
    }

    /** The line and where it goes, or null on the destination row, which rides no line. */
    public static String getLineString(JourneyLink link, boolean lastLink) {
        // Checked first, so the destination row never reads journeyLine.
        if (lastLink) {
            return null;
        }
        if (link.journeyLine.isWalkingLink()) {
            return link.journeyLine.type_name;
        }
        return link.journeyLine.getLineString();
    }

    /** When and where the link arrives, "ca" first when the time is approximated. */
    public static CharSequence getArrivalTime(Context context, JourneyLink link) {
        // For example, an approximated arrival at 14:05 gives "ca 14:05" together with the stop's
        // name, put into the journey_arrival text.
        return context.getString(R.string.journey_arrival, (link.isArrApproximated() ? "ca " : "") + link.getArrtime(), link.to.getName());
    }
}
