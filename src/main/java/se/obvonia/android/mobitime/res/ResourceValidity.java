/*
 * Keeps a static table from "region/type/id" to the validity periods that program info lists for
 * each resource. setValidities builds the new table aside, swaps it in under a lock and then posts
 * ResourceValidityUpdatedEvent. getValidity returns the first period that contains a time, and
 * ResourceIdentifier uses that period's checksum to decide whether a cached copy is current.
 */
package se.obvonia.android.mobitime.res;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import se.obvonia.android.events.ResourceValidityUpdatedEvent;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

import de.greenrobot.event.EventBus;

/**
 * When a version of a server resource is valid, and its checksum. Program info lists them; a
 * resource with no validity now does not exist on the server, and EMPTY_VALIDITY stands for that.
 */
public class ResourceValidity implements Serializable {

    public static final byte[] EMPTY_VALIDITY = new byte[0];

    /** Field numbers of a validity in program info. */
    public static final int KEY_REGION = 1, KEY_TYPE = 2, KEY_ID = 3, KEY_CHECKSUM = 4, KEY_START = 5, KEY_END = 6;

    public final long starttime;
    public final long endtime;
    public final byte[] checksum;

    private static final Hashtable<String, ResourceValidity[]> validities = new Hashtable<>();

    public ResourceValidity(ProtocolBufferInput in) {
        // A missing start or end leaves the period open on that side, so an entry with neither is
        // valid at every time.
        starttime = in.getInt64(KEY_START, Long.MIN_VALUE);
        endtime = in.getInt64(KEY_END, Long.MAX_VALUE);
        checksum = in.getByteArray(KEY_CHECKSUM);
    }

    static String key(int region, int type, String id) {
        return region + "/" + type + "/" + id;
    }

    /** Replaces all validities with those of new program info. */
    public static void setValidities(ProtocolBufferInput[] entries) {
        // Built outside the lock, so readers wait only for the swap; entries of one resource keep
        // the order in which they arrive.
        Hashtable<String, Vector<ResourceValidity>> all = new Hashtable<>();
        if (entries != null) {
            for (ProtocolBufferInput e : entries) {
                String key = key(e.getInt32(KEY_REGION), e.getInt32(KEY_TYPE), e.getString(KEY_ID));
                if (!all.containsKey(key)) {
                    all.put(key, new Vector<ResourceValidity>());
                }
                all.get(key).add(new ResourceValidity(e));
            }
        }
        synchronized (validities) {
            // Clearing first means a resource absent from the new program info has no validity
            // afterwards.
            validities.clear();
            for (String key : all.keySet()) {
                validities.put(key, all.get(key).toArray(new ResourceValidity[0]));
            }
        }
        // Posted after the lock is released, when the new table is complete.
        EventBus.getDefault().post(new ResourceValidityUpdatedEvent());
    }

    /** Returns the validity that holds at time (0 is now), or null. */
    public static ResourceValidity getValidity(int region, int type, String id, long time) {
        if (time == 0) {
            // A time of 0 is replaced by the current time from XUtils.getTime.
            time = XUtils.getTime();
        }
        ResourceValidity[] list = validities.get(key(region, type, id));
        if (list != null) {
            for (ResourceValidity v : list) {
                // Both ends are inclusive and the first match in list order wins: with periods
                // [0,100] and [100,200], time 100 gives the first.
                if (time >= v.starttime && time <= v.endtime) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Returns the resource as valid now, or null when the server has none. */
    public static byte[] getResource(int region, int type, String id) throws Exception {
        return ResourceIdentifier.getIdentifier(region, type, id).getResource();
    }

    /** Forgets the validities of a resource; region -1 means in every region. */
    public static void removeResourceValidity(int region, int type, String id) {
        synchronized (validities) {
            // The keys are copied first so entries can be removed during the loop.
            for (String key : new Vector<String>(validities.keySet())) {
                // With region -1, everything up to the first '/' is cut off: "3/0/17" becomes
                // "0/17" and matches type 0, id "17".
                boolean match = region == -1 ? key.substring(key.indexOf('/') + 1).equals(type + "/" + id) : key.equals(key(region, type, id));
                if (match) {
                    validities.remove(key);
                }
            }
        }
    }
}
