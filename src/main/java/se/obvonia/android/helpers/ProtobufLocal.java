/*
 * Hands out field numbers from ProtocolBufferInput's private range for values the app stores
 * itself.
 */
package se.obvonia.android.helpers;

import se.obvonia.util.ProtocolBufferInput;

/**
 * Field numbers for values the app stores beside a server message, in the private range the
 * server never uses.
 */
public class ProtobufLocal {

    /** Returns the n:th local field number, counted from ProtocolBufferInput.PRIVATE_KEY_START. */
    public static int getLocalTag(int n) {
        int tag = ProtocolBufferInput.PRIVATE_KEY_START + n;
        // PRIVATE_KEY_END itself is still allowed; only numbers past it throw. n = 0 gives
        // PRIVATE_KEY_START.
        if (tag > ProtocolBufferInput.PRIVATE_KEY_END) {
            throw new IllegalArgumentException("No local tag " + n);
        }
        return tag;
    }
}
