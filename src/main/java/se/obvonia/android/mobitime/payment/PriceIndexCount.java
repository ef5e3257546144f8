/*
 * Holds one immutable price line of an order and encodes it as a protocol buffer message for the
 * order request.
 */
package se.obvonia.android.mobitime.payment;

import se.obvonia.util.ProtocolBufferOutput;

/**
 * A chosen price of an order: how many of the price at an index of the price list, with its code.
 */
public class PriceIndexCount {

    public static final int KEY_COUNT = 1, KEY_INDEX = 2, KEY_CODE = 3;

    public final int count;
    public final int index;
    public final String code;

    public PriceIndexCount(int count, int index, String code) {
        this.count = count;
        this.index = index;
        this.code = code;
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        // Count and index are always written; code is left out when null, so a price without a
        // code sends only fields 1 and 2.
        return new ProtocolBufferOutput().write(KEY_COUNT, count).write(KEY_INDEX, index).writeIfNotNull(KEY_CODE, code);
    }
}
