/*
 * Carries a booking request from screen to screen. The constructor fixes what is booked;
 * afterwards only method changes, set once a way to book is chosen. The helpers read through to
 * the wrapped journey. The nested cache model writes its state as protocol buffer fields 1 to 3.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import java.io.Serializable;
import java.util.List;

import se.obvonia.android.mobitime.journey.ClientSettings;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * What is to be booked: a journey of a search result (journey_list_code), one link of it or the
 * whole journey (journey_link_index -1), the tickets and, once chosen, the way to book.
 */
public class JourneyBookingModel implements Serializable {

    public final String journey_list_code;
    public final int journey_link_index;
    public final Journey journey;
    public final List<RegionJourneyTicketCode> ticketCodes;
    public final ClientSettings clientSettings;
    /**
     * Null until setMethod is called.
     */
    public URLRequestTransportMethod method;

    public JourneyBookingModel(String journeyListCode, int linkIndex, Journey journey, List<RegionJourneyTicketCode> ticketCodes, ClientSettings clientSettings) {
        journey_list_code = journeyListCode;
        journey_link_index = linkIndex;
        this.journey = journey;
        this.ticketCodes = ticketCodes;
        this.clientSettings = clientSettings;
    }

    public int getSequenceNumber() {
        return journey.seqno;
    }

    public void setMethod(URLRequestTransportMethod method) {
        this.method = method;
    }

    public boolean isLinkOrJourneyBooked() {
        // A non-negative index checks only that link's booking. Any negative index checks the
        // journey as a whole. An index at or past the number of links throws.
        return journey_link_index >= 0 ? journey.links[journey_link_index].isBooked() : journey.isJourneyBooked();
    }

    public String getDepartureDate() {
        return journey.depdate;
    }

    /** The last booking change, kept for the journey screens: the link, its booking number and the order state. */
    public static class JourneyBookingCacheModel {

        public static final int KEY_LINK_INDEX = 1, KEY_BOOKING_NUMBER = 2, KEY_STATE = 3;

        private final int linkIndex;
        private final String bookingNumber;
        /**
         * Starts at 1, which is booked in RequestTransportMethodJourneyOrder's numbering, until
         * setOrderState changes it.
         */
        private long orderState = 1;

        public JourneyBookingCacheModel(int linkIndex, String bookingNumber) {
            this.linkIndex = linkIndex;
            this.bookingNumber = bookingNumber;
        }

        public void setOrderState(long orderState) {
            this.orderState = orderState;
        }

        public ProtocolBufferOutput toProtocolBufferOutput() {
            // Writes fields in key order 1, 2, 3. The link index and state always go through
            // write. The booking number goes through writeIfNotNull.
            return new ProtocolBufferOutput().write(KEY_LINK_INDEX, linkIndex).writeIfNotNull(KEY_BOOKING_NUMBER, bookingNumber).write(KEY_STATE, orderState);
        }
    }
}
