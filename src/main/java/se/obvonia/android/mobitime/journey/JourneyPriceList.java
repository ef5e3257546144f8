/*
 * Reads the repeated field 1 into one JourneyPrice per entry, keeping the order given.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.util.ProtocolBufferInput;

/**
 * The prices of a journey, one for each ticket type.
 */
public class JourneyPriceList implements Serializable {

    public JourneyPrice[] prices;

    public JourneyPriceList(ProtocolBufferInput in) {
        ProtocolBufferInput[] entries = in.getProtocolBufferInputArray(1);
        // A missing field gives an empty array, never null, which Journey.hasPrices relies on when
        // it checks the length.
        prices = new JourneyPrice[entries == null ? 0 : entries.length];
        for (int i = 0; i < prices.length; i++) {
            prices[i] = new JourneyPrice(entries[i]);
        }
    }
}
