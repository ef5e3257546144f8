/*
 * Read from the settings field of a search result. Each number falls back to a default when the
 * server leaves it out, and each string stays null.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * How the server asks the app to show a journey search: the text for journeys without prices,
 * the most tickets in one purchase, the details view (2 when booking goes through a call for
 * transport), the mark of links to book, and the minute rounding of times.
 */
public class ClientSettings implements Serializable {

    public static final int KEY_NO_PRICES_LABEL = 1, KEY_MAX_TICKETS = 2, KEY_DETAILS_VIEW = 3, KEY_RTM_CHAR = 4, KEY_MINUTE_ROUNDING = 5;

    public String no_prices_label;
    public int max_tickets;
    public int details_view;
    public String rtm_char;
    public int minute_rounding_type;

    public ClientSettings(ProtocolBufferInput in) {
        // Null when absent. JourneyPriceListActivity checks for that and then uses its own text
        // instead.
        no_prices_label = in.getString(KEY_NO_PRICES_LABEL);
        // max_tickets defaults to 1 and the other numbers default to 0.
        max_tickets = in.getInt32(KEY_MAX_TICKETS, 1);
        details_view = in.getInt32(KEY_DETAILS_VIEW, 0);
        rtm_char = in.getString(KEY_RTM_CHAR);
        minute_rounding_type = in.getInt32(KEY_MINUTE_ROUNDING, 0);
    }
}
