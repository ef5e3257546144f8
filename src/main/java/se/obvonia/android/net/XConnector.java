/*
 * Sends requests to the backend and returns the reply bytes, over either the shared XMP client
 * socket or HTTPS. All state is static and shared by every caller: the HTTPS host and its index,
 * the lazily made client, the extra params, the stats and the waiting session. setBaseHost must
 * run before the HTTPS methods, since connect splits baseHost. A failed status always surfaces as
 * HttpException, and a cancelled HTTPS request as XCancelledException.
 */
package se.obvonia.android.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.RandomUtils;
import se.obvonia.util.StringUtils;

/**
 * The app's one way to its backend.
 * <p>
 * load(uri) and load(uri, body) go through a session of the shared XMPMobiTimeClient socket. The
 * request is one CMD_HTTP packet: the uri as a p-counted string, then the body as a p-counted
 * block (null for none). The reply packets together hold a UPacked status (200 is OK) followed by
 * the body.
 * <p>
 * load(XSession, uri) and loadHttpURLConnection(uri) go over HTTPS to "d&lt;index&gt;.&lt;host&gt;".
 * A reply that is not 200 gives its status, or the backend's own code in the X-Status header.
 * <p>
 * Both transports try their count hosts in rotation, and every request carries the extra params.
 */
public class XConnector {

    public static final int STATUS_OK = 200;

    /** Index of the HTTPS host in use. */
    public static int index;
    /** The HTTPS request now waiting for its reply. */
    public static volatile XSession waitingSession;

    private static String baseHost;
    /**
     * Stays 1 until setBaseHost, so rotation keeps to a single host.
     */
    private static int hostCount = 1;
    static XMPMobiTimeClient client;
    /**
     * Hashtable synchronizes each single call, so params can be set while another thread is
     * building a query.
     */
    private static final Hashtable<String, String> extraParams = new Hashtable<String, String>();
    /** Connects, bytes out, bytes in, frames out and frames in of the XMP client. */
    private static final long[] stats = new long[5];
    private static volatile long lastConnected;

    public static synchronized void setBaseHost(String host, int count) {
        baseHost = host;
        hostCount = count;
        // Each call picks a random first host; count 4 gives an index from 0 to 3, spreading
        // clients over the hosts.
        index = RandomUtils.getRandom().nextInt(count);
    }

    public static void setClientBaseHost(String host, int count) {
        // The XMP client keeps its own host setting, apart from the HTTPS one above.
        XMPMobiTimeClient.setBaseHost(host, count);
    }

    public static void setExtraParam(String key, String value) {
        // A null value removes the param, since Hashtable cannot hold null.
        if (value == null) {
            extraParams.remove(key);
        } else {
            extraParams.put(key, value);
        }
    }

    public static String getExtraParam(String key) {
        return extraParams.get(key);
    }

    static void fireConnected() {
        lastConnected = System.currentTimeMillis();
    }

    static void addStat(int key, long value) {
        synchronized (stats) {
            // += is a read and then a write, so the lock keeps counts from threads adding at the
            // same time.
            stats[key] += value;
        }
    }

    private static synchronized XMPMobiTimeClient getClient() {
        // Made once on first use; the method lock stops two threads from each making a client.
        if (client == null) {
            client = new XMPMobiTimeClient();
        }
        return client;
    }

    /** Appends the extra params to the uri's query. */
    private static String withExtraParams(String uri) {
        StringBuilder sb = new StringBuilder(uri);
        // Example: "a?b=1" with param k=v gives "a?b=1&k=v", and "a" gives "a?k=v". The params
        // follow the Hashtable's order, not the order they were set in.
        char separator = uri.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> e : extraParams.entrySet()) {
            sb.append(separator).append(e.getKey()).append('=').append(StringUtils.urlEncode(e.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    public static byte[] load(String uri) throws Exception {
        return load(uri, null);
    }

    /** Sends the request over the XMP socket and returns the whole reply body. */
    public static byte[] load(String uri, byte[] body) throws Exception {
        // Each request gets its own session, which the finally below always closes, whatever the
        // outcome.
        XMPMobiTimeSession session = getClient().createSession();
        try {
            ByteArrayOutput request = new ByteArrayOutput();
            request.writeString(withExtraParams(uri));
            request.writePCountedByteArray(body);
            session.writePacket(XMPMobiTimeClient.CMD_HTTP, request);

            int status = -1;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            XMPPacket packet;
            // Reading stops when receivePacket returns null, which ends the reply.
            while ((packet = session.receivePacket()) != null) {
                // Only the first packet starts with the status; everything after it, in that
                // packet and the later ones, is body.
                if (status == -1) {
                    status = packet.data.readUPacked();
                }
                // A packet's input covers its whole frame, so the payload left is its tail.
                byte[] frame = packet.data.getArray();
                // Example: a 10-byte frame with 7 bytes remaining copies bytes 3 to 9.
                reply.write(frame, frame.length - packet.data.remaining(), packet.data.remaining());
            }
            // With no packets the status stays -1, and HttpException(-1) is thrown.
            if (status != STATUS_OK) {
                throw new HttpException(status);
            }
            return reply.toByteArray();
        } finally {
            session.close();
        }
    }

    /** Loads over HTTPS; the session's cancel() stops the request with XCancelledException. */
    public static byte[] load(XSession session, String uri) throws Exception {
        try {
            HttpsURLConnection connection = connect(session, uri);
            byte[] reply = IOUtils.readByteArray(connection.getInputStream());
            // The status becomes OK only after the whole body has been read.
            session.setStatus(XSession.STATUS.OK);
            return reply;
        } catch (Exception e) {
            // A cancel surfaces as an exception in connect or in the read; the CANCELLED status
            // turns it into XCancelledException, while any other error marks the session FAIL and
            // is rethrown.
            if (session.getStatus() == XSession.STATUS.CANCELLED) {
                throw new XCancelledException();
            }
            session.setStatus(XSession.STATUS.FAIL);
            throw e;
        } finally {
            // Cleared only when it is still this session, so a newer request's waiting session is
            // kept.
            if (waitingSession == session) {
                waitingSession = null;
            }
        }
    }

    /** Opens an HTTPS request whose reply the caller reads as a stream. */
    public static HttpURLConnection loadHttpURLConnection(String uri) throws Exception {
        // With no session the request cannot be cancelled and waitingSession is untouched; the
        // caller reads the returned connection and disconnects it.
        return connect(null, uri);
    }

    /**
     * Connects to the current host, moving on to the next of the count hosts when one cannot be
     * reached, and checks the reply status.
     */
    private static HttpsURLConnection connect(XSession session, String uri) throws Exception {
        // baseHost is "host:port"; for example "h:443" splits into "h" and "443".
        String[] hostPort = StringUtils.split(baseHost, ':', 2);
        for (int tries = 1; ; tries++) {
            // Kept as a local copy so the check further down moves the index only if no other
            // thread has already moved it, and no host is skipped.
            int i = index;
            URL url = new URL("https://d" + i + "." + hostPort[0] + ":" + hostPort[1] + withExtraParams(uri));
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            if (session != null) {
                // Set before connect, so the session's cancel() can reach the connection while it
                // blocks.
                session.setURLConnection(connection);
                session.setStatus(XSession.STATUS.WAITING);
                waitingSession = session;
            }
            try {
                connection.connect();
            } catch (IOException e) {
                // Rethrows when the session was cancelled, or once hostCount hosts have been
                // tried; with 3 hosts the first two failures move on and the third is thrown.
                if (session != null && session.getStatus() == XSession.STATUS.CANCELLED || tries >= hostCount) {
                    throw e;
                }
                synchronized (XConnector.class) {
                    if (index == i) {
                        // Moves to the next host, wrapping around: index 2 of 3 becomes 0.
                        index = (i + 1) % hostCount;
                    }
                }
                continue;
            }
            // A host that answers with an error status is not retried; only a failed connect moves
            // on to the next host.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String status = connection.getHeaderField("X-Status");
                connection.disconnect();
                // The backend's own X-Status code, when present, takes the place of the HTTP
                // status.
                throw new HttpException(status != null ? Integer.parseInt(status) : code);
            }
            return connection;
        }
    }
}
