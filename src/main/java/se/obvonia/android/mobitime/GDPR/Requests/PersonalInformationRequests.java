/*
 * Builds each request as a protocol-buffer body for the gdpr endpoint and region, names the action
 * in the cmd query parameter, posts it through XConnector, and wraps the reply in the matching
 * model. Requests about a ticket session and payment cards share one body helper, and ordering
 * adds the e-mail address on top.
 */
package se.obvonia.android.mobitime.GDPR.Requests;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.GDPR.Models.AgreeToResourcesReply;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.SendPersonalDataReply;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;

/**
 * The personal-data requests: the user's agreements, agreeing, the event log, ordering a copy of
 * the data by e-mail and deleting it. The user is the uuid every request carries.
 */
public class PersonalInformationRequests extends MobitimeRequests {

    public static final String URI = BASEURI + "/gdpr";
    /** Field numbers of the request bodies. */
    public static final int KEY_AGREEMENT = 1, KEY_SESSION = 2, KEY_EMAIL = 3, KEY_CARD_SESSION = 4;

    private static ProtocolBufferInput send(String cmd, MobitimeProtocolBufferOutput body) throws Exception {
        // The action goes in the query string rather than the body, so every command posts to the
        // same URI.
        body.addToQueryString("cmd", cmd);
        // Blocks on the network and throws on failure; every public method passes that exception
        // on to its caller.
        return new ProtocolBufferInput(XConnector.load(body.getUrl(), body.toByteArray()));
    }

    /**
     * Builds the body shared by log, order and delete: the session when it is not null, and one
     * repeated card-session field per card.
     */
    private static MobitimeProtocolBufferOutput body(String session, List<CardSession> cards, int regionID) {
        MobitimeProtocolBufferOutput body = new MobitimeProtocolBufferOutput(URI, regionID);
        writeIfNotNull(KEY_SESSION, session, body);
        // A null card list adds nothing, which is how the log request calls it.
        if (cards != null) {
            for (CardSession card : cards) {
                body.write(KEY_CARD_SESSION, card.cardSession);
            }
        }
        return body;
    }

    /** Returns the agreements the server keeps, with what this user has agreed to. */
    public static ArrayList<ResourceAgreement> getAgreements(int regionID) throws Exception {
        // Sends no fields beyond those the region body carries.
        return ResourceAgreement.readAll(send("agreements", new MobitimeProtocolBufferOutput(URI, regionID)));
    }

    public static AgreeToResourcesReply agreeToResource(ArrayList<ResourceAgreement> agreements, int regionID) throws Exception {
        MobitimeProtocolBufferOutput body = new MobitimeProtocolBufferOutput(URI, regionID);
        for (ResourceAgreement agreement : agreements) {
            // Each agreement goes whole, with the agreedVersion it carries, as repeated
            // KEY_AGREEMENT.
            body.write(KEY_AGREEMENT, agreement.getProtocolBufferOutput());
        }
        return new AgreeToResourcesReply(send("agree", body));
    }

    public static SendPersonalDataReply getEventLog(String session, int regionID) throws Exception {
        return new SendPersonalDataReply(send("log", body(session, null, regionID)));
    }

    public static SendPersonalDataReply orderPersonalData(String session, List<CardSession> cards, String email, int regionID) throws Exception {
        MobitimeProtocolBufferOutput body = body(session, cards, regionID);
        // Written after the session and cards, into the same body.
        body.write(KEY_EMAIL, email);
        return new SendPersonalDataReply(send("order", body));
    }

    public static void deletePersonalData(String session, List<CardSession> cards, int regionID) throws Exception {
        // The reply is not read; success means only that send returned without throwing.
        send("delete", body(session, cards, regionID));
    }
}
