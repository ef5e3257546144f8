/*
 * A plain holder filled by its constructor. Journey hands lists of these to JourneyPriceCart to
 * choose prices and totals.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

/**
 * A chosen ticket of a journey or purchase: how many of which price (by its code and its index in
 * the price list) in which region.
 */
public class RegionJourneyTicketCode implements Serializable {

    public int region;
    /**
     * How many of this ticket are chosen, such as 2 in "2 Adult".
     */
    public int quanity;
    public int index;
    public String ticketcode;
    public int arrTime;

    public RegionJourneyTicketCode(int region, int quanity, int index, String ticketcode, int arrTime) {
        this.region = region;
        this.quanity = quanity;
        this.index = index;
        this.ticketcode = ticketcode;
        this.arrTime = arrTime;
    }
}
