/*
 * Gives the platform's one-line list row to each method in the array, and each row shows the
 * method's toString text.
 */
package se.obvonia.android.mobitime.callabableTraffic.Adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import se.obvonia.android.mobitime.callabableTraffic.Models.URLRequestTransportMethod;

/** Lists the ways to request transport by name. */
public class RequestTransportAdapter extends ArrayAdapter<URLRequestTransportMethod> {

    public RequestTransportAdapter(Context context, URLRequestTransportMethod[] rtms) {
        super(context, android.R.layout.simple_list_item_1, rtms);
    }
}
