/*
 * Holds the server's reply for a Swish payment across the user's trip to the Swish app. save
 * writes the object as JSON into the GLOBAL PbDB store under a single key, restore reads it back
 * and delete removes it. isValidCallbackUri checks the Swish app's return link against the stored
 * session and adopts the link's session when the response had none.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.Serializable;

import se.obvonia.android.helpers.PbDB;

/**
 * The server's answer to a Swish payment: the order's session, the payment request token the
 * Swish app is opened with, and the link the Swish app calls back. It is saved while the user is
 * in the Swish app.
 */
public class SwishServerResponse implements Serializable {

    /**
     * One fixed key, so only the latest saved response exists; a new save replaces the previous
     * one.
     */
    private static final String KEY = "swish_server_response";

    public String session;
    public String token;
    public String callbackUrl;
    /** The order request of the payment, for its purchase when the Swish app calls back. */
    public byte[] request;

    public SwishServerResponse() {
    }

    public SwishServerResponse(String session, String token, String callbackUrl) {
        this.session = session;
        this.token = token;
        this.callbackUrl = callbackUrl;
    }

    public boolean isValid() {
        // Only session and token are required: the token opens the Swish app and the session names
        // the order. callbackUrl and request are not checked.
        return session != null && token != null;
    }

    /**
     * Checks a callback from the Swish app: it must name a payment by its "session", the one of
     * this response when it has one. A callback that does not throws IllegalArgumentException.
     */
    public boolean isValidCallbackUri(Uri uri) {
        // Opaque URIs carry no query parameters, so they count as naming no payment.
        String callbackSession = uri.isHierarchical() ? uri.getQueryParameter("session") : null;
        if (callbackSession == null || callbackSession.isEmpty()) {
            throw new IllegalArgumentException("No payment in " + uri);
        }
        if (session != null && !session.equals(callbackSession)) {
            throw new IllegalArgumentException("Not the payment waited for: " + uri);
        }
        // With no session known beforehand, a callback with session=abc sets session to "abc", so
        // later checks compare against it.
        session = callbackSession;
        return true;
    }

    public void save(Context context) {
        // Every field, the request bytes included, goes into the JSON text.
        new PbDB(context, PbDB.NAME.GLOBAL).putJson(KEY, new Gson().toJson(this)).commit();
    }

    /** Returns the saved response, or null. */
    public static SwishServerResponse restore(Context context) {
        return new Gson().fromJson(new PbDB(context, PbDB.NAME.GLOBAL).getJson(KEY), SwishServerResponse.class);
    }

    public void delete(Context context) {
        new PbDB(context, PbDB.NAME.GLOBAL).remove(KEY).commit();
    }
}
