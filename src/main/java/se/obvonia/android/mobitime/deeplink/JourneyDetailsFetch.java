/*
 * Turns a link's encoded query into a journey-planning request by adding the user's session id and
 * protocol version 3. The request is fetched through XConnector and the protocol-buffer reply is
 * decoded into a JourneyResultList. getList drives the chain, through load for the bytes and
 * loadTablePbin for the decoding, which wraps the list as the single line of a Table.
 */
package se.obvonia.android.mobitime.deeplink;

import java.io.IOException;
import java.util.Vector;

import se.obvonia.android.mobitime.journey.JourneyResultList;
import se.obvonia.android.mobitime.tasks.FetchUserSessionTask;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.Table;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class JourneyDetailsFetch
{
    private static final String BASEURI = "/cgi/mtc/jpq";

    public static JourneyResultList getList(String query) throws Exception
    {
        // With query "a=1" and session "s", the request becomes "/cgi/mtc/jpq?a=1&regid=s&ver=3".
        // Without a session, "regid" is omitted.
        final StringBuffer sbuf = new StringBuffer(BASEURI);
        sbuf.append("?");
        sbuf.append(query);

        // A failed session fetch only yields null, so the request still goes out, just without
        // "regid".
        UserSession userSession = getUsersession();
        if (userSession != null && userSession.session != null)
        {
            sbuf.append("&regid=");
            sbuf.append(userSession.session);
        }

        sbuf.append("&ver=");
        sbuf.append(3);

        // Network and decoding errors propagate to the caller, where DeeplinkActivity finishes
        // without navigating.
        final Table resultTable = loadTable(sbuf.toString());

        return (JourneyResultList) resultTable.lines.elementAt(0);
    }

    private static UserSession getUsersession()
    {
        UserSession userSession;
        try
        {
            // The first element of the synchronous reply is taken as the session. An empty Vector
            // makes firstElement throw, which is caught and gives null.
            Vector<?> response = (Vector<?>) new FetchUserSessionTask(null).readSync();
            userSession = (UserSession) response.firstElement();
        }
        catch (Exception exe)
        {
            userSession = null;
            exe.printStackTrace();
        }
        return userSession;
    }

    protected static Table loadTable(String uri) throws Exception
    {
        return loadTablePbin(load(uri));
    }

    protected static ByteArrayInput load(String uri) throws Exception
    {
        return load(uri, null);
    }

    protected static ByteArrayInput load(String uri, byte[] postData) throws Exception
    {
        return new ByteArrayInput(XConnector.load(uri, postData));
    }

    protected static Table loadTablePbin(ByteArrayInput in) throws IOException
    {
        final ProtocolBufferInput pbin = new ProtocolBufferInput(in.getArray());
        final JourneyResultList jrlist = new JourneyResultList(pbin);
        final Table retval = new Table();
        retval.now = jrlist.now;
        retval.lines.add(jrlist);
        return retval;
    }
}
