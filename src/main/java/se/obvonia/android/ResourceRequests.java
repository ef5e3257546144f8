/*
 * Builds a URL from the identifier's region, type and id, fetches it with XConnector.load and
 * returns the raw bytes. The one-argument overload passes time 0, which asks for the current
 * version.
 */
package se.obvonia.android;

import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.StringUtils;

/**
 * Fetches the server's resources (ticket lists, timetables, texts) by their identifier.
 */
public class ResourceRequests extends MobitimeRequests {

    public static final String RESOURCE_URI = BASEURI + "/res";

    public static byte[] getResource(ResourceIdentifier rid) throws Exception {
        return getResource(rid, 0);
    }

    /** Fetches the resource as valid at time (ms; 0 is now). */
    public static byte[] getResource(ResourceIdentifier rid, long time) throws Exception {
        // Only the id is URL-encoded; region and type are appended as they are. A time of 0 leaves
        // the time parameter out, while time 5000 adds "&time=5000".
        return XConnector.load(RESOURCE_URI + "?r=" + rid.region + "&t=" + rid.type + "&id=" + StringUtils.urlEncode(rid.id)
                + (time != 0 ? "&time=" + time : ""));
    }
}
