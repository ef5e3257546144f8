/*
 * Account screen that also gives static access to the saved user session.
 */
package se.obvonia.android.mobitime.Useraccount;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

/**
 * The user's account. So far only the saved user session is had through it.
 */
public class AccountActivity extends ActivityX {

    /** The saved user session; reads storage, so call off the UI thread. */
    public static UserSession getUserSession() {
        // Hands the call to UserSession unchanged.
        return UserSession.getUserSession();
    }
}
