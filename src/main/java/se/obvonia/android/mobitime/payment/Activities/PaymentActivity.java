package se.obvonia.android.mobitime.payment.Activities;

/**
 * The payment screen: fetches the payment methods for the order it is given, lists them and starts
 * the chosen one.
 */
public class PaymentActivity extends AbstractPaymentActivity {
}
