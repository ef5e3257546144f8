/*
 * Reads a ticket type's purchase limits from protocol buffer fields, using defaults for fields
 * that are absent.
 */
package se.obvonia.android.mobitime.TicketWizards.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * How a ticket type may be bought: the most tickets in one purchase, and whether the user must be
 * logged in.
 */
public class BuySettings implements Serializable {

    public static final int KEY_MAX_COUNT = 1, KEY_LOGIN_REQUIRED = 2;

    public int maxCount;
    public boolean loginRequired;

    public BuySettings(ProtocolBufferInput in) {
        // An absent count means one ticket per purchase, and an absent flag means no login.
        maxCount = in.getInt32(KEY_MAX_COUNT, 1);
        loginRequired = in.getBoolean(KEY_LOGIN_REQUIRED, false);
    }
}
