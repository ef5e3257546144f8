/*
 * ReadDataTask whose synchronous read wraps UserSession.getUserSession() in a one-element Vector,
 * which listeners receive through onDataFetched after execute().
 */
package se.obvonia.android.mobitime.tasks;

import java.util.Vector;

import se.obvonia.android.mobitime.util.datamodels.UserSession;

/** Reads the saved user session; the data is a Vector holding it. */
public class FetchUserSessionTask extends ReadDataTask {

    public FetchUserSessionTask(IOnDataFetched listener) {
        super(listener);
    }

    public UserSession getUserSession() {
        return UserSession.getUserSession();
    }

    @Override
    public Object readSync() {
        // A null session still yields a one-element Vector holding null.
        Vector<UserSession> data = new Vector<>();
        data.add(getUserSession());
        return data;
    }
}
