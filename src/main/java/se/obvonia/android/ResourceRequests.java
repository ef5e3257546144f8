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
        return XConnector.load(RESOURCE_URI + "?r=" + rid.region + "&t=" + rid.type + "&id=" + StringUtils.urlEncode(rid.id));
    }
}
