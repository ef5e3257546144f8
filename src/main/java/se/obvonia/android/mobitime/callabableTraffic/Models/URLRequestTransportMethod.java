/*
 * Reads one transport request method from fields 1 to 5 of a message. A missing type reads as 0,
 * which matches none of the four documented kinds.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

/**
 * A way to request transport for a journey: 1 a web order page (url), 2 a phone call (url is the
 * tel: link), 3 booking a link in the app, 4 booking the whole journey in the app.
 */
public class URLRequestTransportMethod implements Serializable {

    public static final int KEY_TYPE = 1, KEY_URL = 2, KEY_NAME = 3, KEY_TERMS = 4, KEY_LOGIN_REQUIRED = 5;

    public int type;
    public String url;
    public String name;
    public String short_rtm_terms;
    public String login_required_text;

    public URLRequestTransportMethod(ProtocolBufferInput in) {
        type = in.getInt32(KEY_TYPE, 0);
        url = in.getString(KEY_URL);
        name = in.getString(KEY_NAME);
        short_rtm_terms = in.getString(KEY_TERMS);
        login_required_text = in.getString(KEY_LOGIN_REQUIRED);
    }

    @Override
    public String toString() {
        // RequestTransportAdapter rows show this text, so the name is what appears in the list.
        return name;
    }
}
