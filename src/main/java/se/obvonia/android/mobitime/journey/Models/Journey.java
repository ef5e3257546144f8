/*
 * Parsed from one journey message of a search result. The links keep the order the server gave,
 * and each link carries its own times and booking. The display methods read deptime and arrtime,
 * which setTimeZone adjusts in place so they show region time. The price methods build a
 * JourneyPriceCart from priceList on each call, so priceList must be set, which hasPrices tells.
 * Booking state lives in two places, the journey's order number and each link's order number, and
 * isJourneyBooked reads both.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.JourneyPriceList;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.stoparea.Models.RealTime;
import se.obvonia.util.ProtocolBufferInput;

/**
 * A journey a search found: its links, times, zones and changes, prices, and its booking and
 * ticket when it has them.
 */
public class Journey implements Serializable {

    public static final int KEY_SEQNO = 1, KEY_DEPDATE = 2, KEY_DEPTIME = 3, KEY_ARRTIME = 4, KEY_ZONES = 5, KEY_CHANGES = 6,
            KEY_LINK = 7, KEY_PRICES = 8, KEY_TICKET_SESSION = 9, KEY_ORDER_NUMBER = 10;

    public int seqno;
    /** The departure date, "yyyy-MM-dd". */
    public String depdate;
    public RealTime deptime;
    public RealTime arrtime;
    public int zones;
    public int changes;
    public JourneyLink[] links;
    public JourneyPriceList priceList;
    /**
     * Not read from the message, so it starts as null.
     */
    public JourneyMapPath path;
    public String ticketSession;
    /**
     * Non-null marks the whole journey as booked, and it can be set later through
     * setJourneyOrderNumber.
     */
    private String journeyOrderNumber;

    public Journey(ProtocolBufferInput in) {
        seqno = in.getInt32(KEY_SEQNO, 0);
        depdate = in.getString(KEY_DEPDATE);
        // Built even when the field is missing, from whatever getProtocolBufferInput returns, so
        // deptime and arrtime are never null.
        deptime = new RealTime(in.getProtocolBufferInput(KEY_DEPTIME));
        arrtime = new RealTime(in.getProtocolBufferInput(KEY_ARRTIME));
        zones = in.getInt32(KEY_ZONES, 0);
        changes = in.getInt32(KEY_CHANGES, 0);
        ProtocolBufferInput[] entries = in.getProtocolBufferInputArray(KEY_LINK);
        // An empty array rather than null when there are no links.
        links = new JourneyLink[entries == null ? 0 : entries.length];
        for (int i = 0; i < links.length; i++) {
            links[i] = new JourneyLink(entries[i]);
        }
        ProtocolBufferInput prices = in.getProtocolBufferInput(KEY_PRICES);
        // Stays null without the field, and hasPrices guards against that.
        if (prices != null) {
            priceList = new JourneyPriceList(prices);
        }
        ticketSession = in.getString(KEY_TICKET_SESSION);
        journeyOrderNumber = in.getString(KEY_ORDER_NUMBER);
    }

    /** Shows the journey's times in the zone given: its region's, in which its rows and the timetables give them. */
    public void setTimeZone(TimeZone zone) {
        // Collects the journey's two times and each link's two real times. A journey with 2 links
        // gives 6 entries, some of which may be null.
        List<RealTime> times = new ArrayList<>(Arrays.asList(deptime, arrtime));
        for (JourneyLink link : links) {
            times.add(link.getDepRealtime());
            times.add(link.getArrRealtime());
        }
        for (RealTime time : times) {
            if (time != null) {
                // Only the zone ID is stored. The RealTime objects are the same ones the links
                // hold, so the links change too, and a later call replaces the zone.
                time.zone = zone.getID();
            }
        }
    }

    public String getDepTime() {
        return deptime.toClock();
    }

    public String getArrTime() {
        return arrtime.toClock();
    }

    /** The travel time in words, as "1 hour and 5 minutes". */
    public String getDuration() {
        // The span is arrtime.time minus deptime.time, turned into words in the application's
        // context.
        return PatternTicketPreview.getValidTextDuration(MobiTimeApplication.instance, arrtime.time - deptime.time);
    }

    public boolean hasPrices() {
        // Needs both a list and at least one price, so an empty list counts as having no prices.
        return priceList != null && priceList.prices.length > 0;
    }

    /** True when a link must be booked. */
    public boolean containsCallForTrafic() {
        return !getBookableLinkIndexes().isEmpty();
    }

    /**
     * Indexes of links whose rtm_avail is set, in link order. For example, links [bus, call, walk,
     * call] give [1, 3].
     */
    public ArrayList<Integer> getBookableLinkIndexes() {
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < links.length; i++) {
            if (links[i].isBookable()) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /** True when the journey, or a link of it, is booked. */
    public boolean isJourneyBooked() {
        // The journey's own order number is enough. Otherwise any booked link makes the journey
        // booked.
        if (journeyOrderNumber != null) {
            return true;
        }
        for (JourneyLink link : links) {
            if (link.isBooked()) {
                return true;
            }
        }
        return false;
    }

    public String getOrderNumberForLink(int index) {
        // The index must lie within links, and the result is null when that link is not booked.
        return links[index].getBookedOrderNumber();
    }

    public String getJourneyOrderNumber() {
        return journeyOrderNumber;
    }

    public void setJourneyOrderNumber(String journeyOrderNumber) {
        this.journeyOrderNumber = journeyOrderNumber;
    }

    /** The chosen tickets with their total, as "50 SEK (2 Adult, 1 Child)". */
    public String getQuantityTypeAndPriceString(List<RegionJourneyTicketCode> chosen) {
        // Needs priceList, so call this only when hasPrices is true. A new cart is built each
        // time, so no choice is kept between calls.
        JourneyPriceCart cart = new JourneyPriceCart(priceList.prices);
        cart.init(chosen);
        return cart.toFullPrice();
    }

    /** The one price chosen. */
    public JourneyPrice getPrice(List<RegionJourneyTicketCode> chosen) {
        JourneyPriceCart cart = new JourneyPriceCart(priceList.prices);
        // JourneyPriceListActivity passes null for chosen here and takes whatever price the cart
        // selects.
        cart.init(chosen);
        return cart.getSelectedPrice();
    }

    /** The journey's prices, one after the other: a bought ticket's journey keeps the one bought. */
    public String getJourneyPriceString() {
        StringBuilder sb = new StringBuilder();
        for (JourneyPrice price : priceList.prices) {
            // The prices are joined with ", " and no leading separator. Prices A and B give "A,
            // B", and an empty list gives "".
            sb.append(sb.length() == 0 ? "" : ", ").append(price.toStringInverse());
        }
        return sb.toString();
    }
}
