/*
 * Parses a reply body into a list of agreements with the same reader used for the saved ones, so a
 * reply without entries gives an empty list, never null.
 */
package se.obvonia.android.mobitime.GDPR.Models;

import java.util.ArrayList;

import se.obvonia.util.ProtocolBufferInput;

/**
 * The server's answer to agreeing: every agreement, as it now stands for this user.
 */
public class AgreeToResourcesReply {

    public final ArrayList<ResourceAgreement> agreements;

    public AgreeToResourcesReply(ProtocolBufferInput in) {
        agreements = ResourceAgreement.readAll(in);
    }
}
