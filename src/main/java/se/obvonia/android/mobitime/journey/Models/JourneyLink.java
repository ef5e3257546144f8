/*
 * Parsed from one link message. from and to are always built, while the line, intermediate stops,
 * deviations, notes and real times are set only when present and are null otherwise. Booking state
 * is read through isBookable, which is rtm_avail, and isBooked, which checks for an order number,
 * and setOrderNumber changes it later. The scheduled clock times come from the nodes, while the
 * separate RealTime pair may be null and takes its zone from Journey.setTimeZone.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.Deviations.Models.Deviation;
import se.obvonia.android.mobitime.journey.JourneyLine;
import se.obvonia.android.mobitime.journey.JourneyNode;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

/**
 * One part of a journey: a ride on a line (or a walk) from one stop to another, with the stops in
 * between, real time, deviations and notes, and its booking when it must be booked.
 */
public class JourneyLink implements Serializable {

    public static final int KEY_FROM = 1, KEY_TO = 2, KEY_LINE = 3, KEY_INTERMEDIATE = 4, KEY_CANCELED = 5, KEY_RTM_AVAIL = 6,
            KEY_DEP_REALTIME = 7, KEY_ARR_REALTIME = 8, KEY_DEVIATION = 9, KEY_NOTE = 10, KEY_DEP_APPROXIMATED = 11,
            KEY_ARR_APPROXIMATED = 12, KEY_ORDER_NUMBER = 13;

    public JourneyNode from;
    public JourneyNode to;
    /**
     * Null when the message has no line, yet JourneyDetailsExpandableAdapter and JourneyHelper
     * read it without a check.
     */
    public JourneyLine journeyLine;
    /**
     * Null when there are no intermediate stops. hasIntermediateNodes treats null and empty the
     * same way.
     */
    public JourneyNode[] intermediate_node;
    public boolean is_canceled;
    /** The link must be booked (a call for transport). */
    public boolean rtm_avail;
    /**
     * Null rather than empty when absent, so callers must check.
     */
    public Deviation[] deviations;
    private Note[] notes;
    /**
     * Null when absent, and Journey.setTimeZone skips null ones.
     */
    private RealTime depRealtime, arrRealtime;
    /**
     * An approximated arrival adds the "ca " prefix in
     * JourneyDetailsExpandableAdapter.getArrivalTime.
     */
    private boolean depApproximated, arrApproximated;
    /**
     * A non-null value means the link is booked.
     */
    private String orderNumber;

    public JourneyLink(ProtocolBufferInput in) {
        // Built without a presence check, unlike the fields that follow.
        from = new JourneyNode(in.getProtocolBufferInput(KEY_FROM));
        to = new JourneyNode(in.getProtocolBufferInput(KEY_TO));
        ProtocolBufferInput line = in.getProtocolBufferInput(KEY_LINE);
        if (line != null) {
            journeyLine = new JourneyLine(line);
        }
        ProtocolBufferInput[] nodes = in.getProtocolBufferInputArray(KEY_INTERMEDIATE);
        if (nodes != null) {
            intermediate_node = new JourneyNode[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                intermediate_node[i] = new JourneyNode(nodes[i]);
            }
        }
        is_canceled = in.getBoolean(KEY_CANCELED, false);
        rtm_avail = in.getBoolean(KEY_RTM_AVAIL, false);
        ProtocolBufferInput rt = in.getProtocolBufferInput(KEY_DEP_REALTIME);
        depRealtime = rt == null ? null : new RealTime(rt);
        rt = in.getProtocolBufferInput(KEY_ARR_REALTIME);
        arrRealtime = rt == null ? null : new RealTime(rt);
        ProtocolBufferInput[] devs = in.getProtocolBufferInputArray(KEY_DEVIATION);
        if (devs != null) {
            deviations = new Deviation[devs.length];
            for (int i = 0; i < devs.length; i++) {
                deviations[i] = new Deviation(devs[i]);
            }
        }
        ProtocolBufferInput[] ns = in.getProtocolBufferInputArray(KEY_NOTE);
        if (ns != null) {
            notes = new Note[ns.length];
            for (int i = 0; i < ns.length; i++) {
                notes[i] = new Note(ns[i]);
            }
        }
        depApproximated = in.getBoolean(KEY_DEP_APPROXIMATED, false);
        arrApproximated = in.getBoolean(KEY_ARR_APPROXIMATED, false);
        orderNumber = in.getString(KEY_ORDER_NUMBER);
    }

    /** Reads notes to the end of the input, in the stream form of Note. */
    public static Note[] readNotes(ByteArrayInput in) {
        // An empty input gives an empty array, unlike getNotes, which returns null when the link
        // had no notes.
        List<Note> notes = new ArrayList<>();
        while (in.remaining() > 0) {
            notes.add(new Note(in));
        }
        return notes.toArray(new Note[0]);
    }

    public Note[] getNotes() {
        // Null when the message had no notes.
        return notes;
    }

    public boolean isBookable() {
        return rtm_avail;
    }

    public boolean isBooked() {
        return orderNumber != null;
    }

    public String getBookedOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        // A non-null value marks the link as booked, and null clears the booking.
        this.orderNumber = orderNumber;
    }

    public boolean hasIntermediateNodes() {
        return intermediate_node != null && intermediate_node.length > 0;
    }

    public boolean isDepApproximated() {
        return depApproximated;
    }

    public boolean isArrApproximated() {
        return arrApproximated;
    }

    public RealTime getDepRealtime() {
        return depRealtime;
    }

    public RealTime getArrRealtime() {
        return arrRealtime;
    }

    public String getDeptime() {
        // The scheduled "HH:mm" clock of the from node, which is separate from getDepRealtime.
        return from.getTime();
    }

    public String getArrtime() {
        return to.getTime();
    }
}
