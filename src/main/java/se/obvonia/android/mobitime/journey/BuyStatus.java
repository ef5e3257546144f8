/*
 * Reads a buy status from protocol buffer fields 1 and 2, and writes it back under the same keys,
 * so the two forms match.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Whether a price can be bought now, and the server's message when it cannot.
 */
public class BuyStatus implements Serializable {

    /**
     * Field numbers shared by the constructor and getProtocolBufferOutput.
     */
    public static final int KEY_STATUS = 1, KEY_MESSAGE = 2;

    /** 0 when the price can be bought. */
    public int status;
    public String message;

    public BuyStatus(ProtocolBufferInput in) {
        // A missing status reads as 0.
        status = in.getInt32(KEY_STATUS, 0);
        message = in.getString(KEY_MESSAGE);
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        // The message is written only when it is not null, so an absent message stays absent on
        // the way out.
        return new ProtocolBufferOutput().write(KEY_STATUS, status).writeIfNotNull(KEY_MESSAGE, message);
    }
}
