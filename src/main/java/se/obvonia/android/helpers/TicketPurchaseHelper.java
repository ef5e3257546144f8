/*
 * Finishes a payment screen on the main thread after a purchase. It may first start TicketActivity
 * for the bought session and region, then sets RESULT_OK and finishes the screen so the caller
 * sees success.
 */
package se.obvonia.android.helpers;

import android.app.Activity;
import android.content.Intent;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;

/**
 * Ends a payment screen once its purchase is done.
 */
public class TicketPurchaseHelper {

    /**
     * Opens the bought ticket, unless the payment only registered a payment method, and closes the
     * payment screen with RESULT_OK. Any thread may call.
     */
    public static void showPurchasedTicket(final Activity activity, final Region region, final String session, final boolean registerPayment) {
        // Starting an activity and finishing this one both touch the UI, so the work is posted to
        // the UI thread; a caller already on it has the runnable run at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With registerPayment true there is no ticket to show, so only the result is set
                // and the screen closes.
                if (!registerPayment) {
                    activity.startActivity(new Intent(activity, TicketActivity.class)
                            .putExtra(TicketActivity.KEY_TICKET_SESSION, session)
                            .putExtra("key_region_id", region.regionId)
                            .putExtra("key_region", region));
                }
                // setResult must come before finish, or the caller would receive RESULT_CANCELED
                // instead.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
    }
}
