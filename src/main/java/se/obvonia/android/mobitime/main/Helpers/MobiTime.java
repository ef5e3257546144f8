/*
 * Holds shared constants: request codes numbered 1, 5 and 6, and string keys for passing a stop
 * area, a region id, a region and a returned region.
 */
package se.obvonia.android.mobitime.main.Helpers;

public class MobiTime {

    public static final int REQUEST_CHOOSE_STOP_AREA = 1;
    public static final int REQUEST_PAYMENT = 5;
    public static final int REQUEST_NEW_REGION = 6;

    public static final String KEY_STOP_AREA = "key_stoparea";
    public static final String KEY_REGION_ID = "key_region_id";
    public static final String KEY_REGION = "key_region";
    public static final String KEY_RETURN_REGION = "key_return_region";

}
