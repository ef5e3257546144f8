/*
 * Decodes a reply message into an optional session, a list of methods, two strings and a list of
 * orders. A missing method list and a missing order list come out differently: the first as an
 * empty array, the second as null.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.util.ProtocolBufferInput;

/**
 * The server's answer to a transport request (/cgi/mtc/rtms): the user's session, the ways to
 * request transport with a description, and the orders it concerns.
 */
public class RequestTransportMethodsReply {

    public static final int KEY_USER_SESSION = 1, KEY_RTM = 2, KEY_DESC = 3, KEY_ORDER_ID = 4, KEY_RTM_ORDER = 5;

    public UserSession userSession;
    public URLRequestTransportMethod[] rtms;
    public String desc;
    public String order_id;
    public RequestTransportMethodJourneyOrder[] rtm_orders;

    public RequestTransportMethodsReply(ProtocolBufferInput in) {
        ProtocolBufferInput session = in.getProtocolBufferInput(KEY_USER_SESSION);
        // Null when the reply carries no session.
        userSession = session == null ? null : new UserSession(session);
        ProtocolBufferInput[] entries = in.getProtocolBufferInputArray(KEY_RTM);
        // A missing method field gives an empty array, never null, so the array can go straight to
        // an adapter.
        rtms = new URLRequestTransportMethod[entries == null ? 0 : entries.length];
        for (int i = 0; i < rtms.length; i++) {
            rtms[i] = new URLRequestTransportMethod(entries[i]);
        }
        desc = in.getString(KEY_DESC);
        order_id = in.getString(KEY_ORDER_ID);
        entries = in.getProtocolBufferInputArray(KEY_RTM_ORDER);
        // A missing order field leaves rtm_orders null, not empty.
        if (entries != null) {
            rtm_orders = new RequestTransportMethodJourneyOrder[entries.length];
            for (int i = 0; i < entries.length; i++) {
                rtm_orders[i] = new RequestTransportMethodJourneyOrder(entries[i]);
            }
        }
    }

    /** The first order, or null. */
    public RequestTransportMethodJourneyOrder peek() {
        // Returns null when the list is missing or empty; otherwise the first order in reply
        // order.
        return rtm_orders == null || rtm_orders.length == 0 ? null : rtm_orders[0];
    }
}
