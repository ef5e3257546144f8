/*
 * Turns one card entry of a server reply into a PaymentMethod with a label. create takes the
 * nested message under field 1 and builds the PaymentMethod part from it, then reads the label
 * from the outer message. cardSession is not read here and stays null until a caller sets it.
 */
package se.obvonia.android.mobitime.payment.Models;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A card the user has paid with before: the payment method it belongs to, the card's label, and
 * the provider's session for it, which the app keeps (CardSession).
 */
public class RegisteredPaymentMethod extends PaymentMethod {

    public static final int KEY_PAYMENT_METHOD = 1, KEY_LABEL = 2;

    public String label;
    public String cardSession;

    private RegisteredPaymentMethod(ProtocolBufferInput pbi) {
        super(pbi);
    }

    /** Reads a card of the server's reply; a card without a payment method throws. */
    public static RegisteredPaymentMethod create(ProtocolBufferInput pbi) {
        ProtocolBufferInput method = pbi.getProtocolBufferInput(KEY_PAYMENT_METHOD);
        if (method == null) {
            throw new IllegalArgumentException("A card without a payment method");
        }
        RegisteredPaymentMethod rpm = new RegisteredPaymentMethod(method);
        rpm.label = pbi.getString(KEY_LABEL);
        return rpm;
    }

    @Override
    public String toString() {
        // Name "Card" with label "**** 1234" gives "Card **** 1234"; without a label only the name
        // is shown.
        return label != null ? name + " " + label : name;
    }
}
