/*
 * Maps an exception to a localised message. An HttpException shows its status code, any other
 * IOException gives a connection error, and anything else shows its own message.
 */
package se.obvonia.android.helpers;

import java.io.IOException;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.net.HttpException;

/**
 * Turns an exception into a message for the user.
 */
public class DialogMessages {

    public static String getErrorMessage(Throwable e) {
        MobiTimeApplication app = MobiTimeApplication.instance;
        if (e instanceof HttpException) {
            return app.getString(R.string.error_server, ((HttpException) e).code);
        }
        if (e instanceof IOException) {
            return app.getString(R.string.error_connection);
        }
        // String.valueOf turns a null message into the text "null" rather than failing.
        return app.getString(R.string.error_unknown, String.valueOf(e.getMessage()));
    }
}
