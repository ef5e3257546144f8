/*
 * Parsed from a search response, and Serializable so it can travel whole in an intent.
 * JourneyPriceListActivity passes it to the details screen together with a row index counted from
 * 1.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.util.ProtocolBufferInput;

/**
 * The journeys a search found, the server's time of the search, and the settings for showing them.
 */
public class JourneyResultList implements Serializable {

    public static final int KEY_NOW = 1, KEY_JOURNEY = 2, KEY_CLIENT_SETTINGS = 3, KEY_RESULT_KEY = 4;

    public long now;
    public Journey[] journeys;
    public ClientSettings clientSettings;
    /** The server's key of this result: it asks for a journey's map path and vehicles by it. */
    public String resultKey;

    public JourneyResultList(ProtocolBufferInput in) {
        // 0 when the response has no time.
        now = in.getInt64(KEY_NOW, 0);
        ProtocolBufferInput[] entries = in.getProtocolBufferInputArray(KEY_JOURNEY);
        // An empty array rather than null when no journeys came back, so the list screen loops
        // over it without a check.
        journeys = new Journey[entries == null ? 0 : entries.length];
        for (int i = 0; i < journeys.length; i++) {
            journeys[i] = new Journey(entries[i]);
        }
        ProtocolBufferInput settings = in.getProtocolBufferInput(KEY_CLIENT_SETTINGS);
        // Stays null without the field, and JourneyPriceListActivity checks it before reading the
        // label.
        if (settings != null) {
            clientSettings = new ClientSettings(settings);
        }
        // Null when the server sent no key.
        resultKey = in.getString(KEY_RESULT_KEY);
    }
}
