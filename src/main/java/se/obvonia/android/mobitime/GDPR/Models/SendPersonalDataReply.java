/*
 * Reads the repeated strings of field 1 into log_event and replaces a missing array with an empty
 * one, so callers can always iterate.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import se.obvonia.util.ProtocolBufferInput;

/**
 * The server's event log of what it has done with this user's data, newest first.
 */
public class SendPersonalDataReply {

    public final String[] log_event;

    public SendPersonalDataReply(ProtocolBufferInput in) {
        String[] events = in.getStringArray(1);
        log_event = events != null ? events : new String[0];
    }
}
