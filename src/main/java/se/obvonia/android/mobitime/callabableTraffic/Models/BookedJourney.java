/*
 * Pairs the session with the order reply and answers questions about the order's journey: which
 * link is booked, which booking number applies, and the ticket session. That session is read and
 * written directly on the order's journey object.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.util.datamodels.UserSession;

/** A booking as the user made it: the order and the session it was made with. */
public class BookedJourney implements Serializable {

    public final UserSession userSession;
    public final RequestTransportMethodJourneyOrder order;

    public BookedJourney(UserSession userSession, RequestTransportMethodJourneyOrder order) {
        this.userSession = userSession;
        this.order = order;
    }

    /** The booked link, or -1 when the whole journey is booked. */
    public int getLinkIndex() {
        // Returns the first booked link. If none is booked, for example three links all unbooked,
        // it returns -1, and getBookingNumber reads -1 as the whole journey.
        for (int i = 0; i < order.journey.links.length; i++) {
            if (order.journey.links[i].isBooked()) {
                return i;
            }
        }
        return -1;
    }

    /** The booking number of a link, or of the whole journey for -1. */
    public String getBookingNumber(int linkIndex) {
        return linkIndex < 0 ? order.journey.getJourneyOrderNumber() : order.journey.getOrderNumberForLink(linkIndex);
    }

    public String getTicketSession() {
        return order.journey.ticketSession;
    }

    public void setTicketSession(String ticketSession) {
        order.journey.ticketSession = ticketSession;
    }
}
