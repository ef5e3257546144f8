package se.obvonia.android.mobitime.payment.Activities;

import android.content.Intent;

import java.util.UUID;

import se.obvonia.android.mobitime.baseActivities.ActivityX;

/**
 * Base of the payment screens.
 */
public abstract class AbstractPaymentActivity extends ActivityX {

    /** Returns the purchase id the intent carries ("key_uuid"), or a new one. */
    public static String getUUID(Intent intent) {
        String uuid = intent != null ? intent.getStringExtra("key_uuid") : null;
        return uuid != null ? uuid : UUID.randomUUID().toString();
    }
}
