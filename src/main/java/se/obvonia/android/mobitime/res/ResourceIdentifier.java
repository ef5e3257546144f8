package se.obvonia.android.mobitime.res;

import java.io.Serializable;
import java.util.Hashtable;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.util.FileCache;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

/**
 * Names one server resource: its region, type (0 for texts and lists, 1 for timetables) and id.
 * getIdentifier keeps one instance per resource, which remembers the checksum of the copy kept in
 * the file cache; FetchResourceIdentifiersTask and WriteResourceIdentifiersTask keep that list
 * between runs.
 */
public class ResourceIdentifier implements Serializable {

    public static final int KEY_REGION = 1, KEY_TYPE = 2, KEY_ID = 3, KEY_CHECKSUM = 4;

    private static final Hashtable<ResourceIdentifier, ResourceIdentifier> identifiers = new Hashtable<>();

    public final int region;
    public final int type;
    public final String id;
    /** Checksum of the cached copy, or null when none is cached. */
    private byte[] checksum;

    public ResourceIdentifier(int region, int type, String id) {
        this.region = region;
        this.type = type;
        this.id = id;
    }

    public ResourceIdentifier(int region, int type, int id) {
        this(region, type, Integer.toString(id));
    }

    public ResourceIdentifier(ProtocolBufferInput in) {
        this(in.getInt32(KEY_REGION), in.getInt32(KEY_TYPE), in.getString(KEY_ID));
        checksum = in.getByteArray(KEY_CHECKSUM);
    }

    /** Returns the one instance for the resource. */
    public static ResourceIdentifier getIdentifier(int region, int type, String id) {
        ResourceIdentifier rid = new ResourceIdentifier(region, type, id);
        synchronized (identifiers) {
            ResourceIdentifier known = identifiers.get(rid);
            if (known != null) {
                return known;
            }
            identifiers.put(rid, rid);
            return rid;
        }
    }

    /** Adds identifiers read back from storage. */
    public static void addIdentifiers(ProtocolBufferInput[] stored) {
        if (stored != null) {
            for (ProtocolBufferInput in : stored) {
                ResourceIdentifier rid = new ResourceIdentifier(in);
                identifiers.put(rid, rid);
            }
        }
    }

    /** Returns the identifiers with a cached copy, for storage. */
    public static ProtocolBufferOutput getIdentifiers() {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        synchronized (identifiers) {
            for (ResourceIdentifier rid : identifiers.values()) {
                if (rid.checksum != null) {
                    out.write(1, new ProtocolBufferOutput().write(KEY_REGION, rid.region).write(KEY_TYPE, rid.type)
                            .write(KEY_ID, rid.id).write(KEY_CHECKSUM, rid.checksum));
                }
            }
        }
        return out;
    }

    private FileCache getCache() throws Exception {
        return new FileCache(type == 1 ? "ct" : "res");
    }

    private String getKey() {
        return type == 1 ? id : region + "_" + type + "_" + id;
    }

    /**
     * Returns the resource as valid now: the cached copy while its checksum is current, otherwise
     * the server's, which is then cached. Null when the server has no such resource now.
     */
    public synchronized byte[] getResource() throws Exception {
        ResourceValidity validity = ResourceValidity.getValidity(region, type, id, 0);
        if (validity == null || XUtils.equals(ResourceValidity.EMPTY_VALIDITY, validity.checksum)) {
            return null;
        }
        FileCache cache = getCache();
        byte[] data = XUtils.equals(checksum, validity.checksum) ? cache.get(getKey(), 0) : null;
        if (data == null) {
            data = ResourceRequests.getResource(this);
            cache.set(getKey(), data);
            checksum = validity.checksum;
        }
        return data;
    }

    /** Drops the cached copy of the resource. */
    public static void removeResource(ResourceIdentifier rid) throws Exception {
        ResourceIdentifier known = getIdentifier(rid.region, rid.type, rid.id);
        synchronized (known) {
            known.getCache().set(known.getKey(), null);
            known.checksum = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceIdentifier)) {
            return false;
        }
        ResourceIdentifier other = (ResourceIdentifier) o;
        return region == other.region && type == other.type && XUtils.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return (region * 31 + type) * 31 + (id == null ? 0 : id.hashCode());
    }

    @Override
    public String toString() {
        return ResourceValidity.key(region, type, id);
    }
}
