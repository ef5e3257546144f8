/*
 * Serialises the given session into the global PbDB store under UserSession.KEY on the calling
 * thread; no background variant exists here.
 */
package se.obvonia.android.mobitime.tasks;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

/** Saves the user session, which UserSession.getUserSession reads back. */
public class WriteUserSessionTask {

    private final UserSession userSession;

    public WriteUserSessionTask(UserSession userSession) {
        this.userSession = userSession;
    }

    public void doWorkSync() {
        new PbDB(PbDB.NAME.GLOBAL).putProtocolBufferOutput(UserSession.KEY, userSession.getProtocolBufferOutput()).commit();
    }
}
