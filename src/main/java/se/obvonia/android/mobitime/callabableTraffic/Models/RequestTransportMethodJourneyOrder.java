/*
 * Reads one order from a protocol buffer message with fields 1 to 4. The nested journey gets the
 * time zone of the order's region.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.util.ProtocolBufferInput;

/** A booking of a journey in a region: its order number and state (0 reserved, 1 booked, 2 cancelled). */
public class RequestTransportMethodJourneyOrder implements Serializable {

    public static final int KEY_REGION = 1, KEY_JOURNEY = 2, KEY_ORDER = 3, KEY_STATE = 4;

    public int regionID;
    public Journey journey;
    public String order;
    public int state;

    public RequestTransportMethodJourneyOrder(ProtocolBufferInput in) {
        // -1 when the message carries no region.
        regionID = in.getInt32(KEY_REGION, -1);
        ProtocolBufferInput j = in.getProtocolBufferInput(KEY_JOURNEY);
        journey = j == null ? null : new Journey(j);
        // A message without a journey leaves journey null and skips the time zone.
        if (journey != null) {
            // The zone is looked up by regionID, so the region must be read before this line.
            journey.setTimeZone(RegionTimeZone.getTimeZoneForRegionId(regionID));
        }
        order = in.getString(KEY_ORDER);
        // A missing state reads as 0, reserved.
        state = in.getInt32(KEY_STATE, 0);
    }
}
