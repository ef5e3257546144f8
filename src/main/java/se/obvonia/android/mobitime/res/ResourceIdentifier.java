/*
 * Identifies a server resource and fetches it through a two-step check. ResourceValidity gives the
 * checksum that is current at a time, and the instance's remembered checksum tells whether the
 * FileCache copy matches it. getIdentifier and readResolve keep one shared instance per region,
 * type and id in a static table, so the remembered checksum and the locks of the synchronized
 * fetch methods apply to every user of a resource. addIdentifiers restores remembered checksums,
 * and getIdentifiers returns those that have a cached copy.
 */
package se.obvonia.android.mobitime.res;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Hashtable;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.util.FileCache;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

/**
 * Names one server resource: its region, type (0 for texts and lists, 1 and 6 for timetables) and id.
 * getIdentifier keeps one instance per resource, which remembers the checksum of the copy kept in
 * the file cache; FetchResourceIdentifiersTask and WriteResourceIdentifiersTask keep that list
 * between runs.
 */
public class ResourceIdentifier implements Serializable {

    /**
     * Field numbers of an identifier in its stored form; KEY_CHECKSUM carries the checksum of the
     * cached copy.
     */
    public static final int KEY_REGION = 1, KEY_TYPE = 2, KEY_ID = 3, KEY_CHECKSUM = 4;

    /**
     * Maps each identifier to its shared instance; equals and hashCode ignore the checksum, so a
     * fresh probe object finds the stored instance.
     */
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
        // Reading from storage also restores the remembered checksum, which lets getResource trust
        // the cached copy again.
        checksum = in.getByteArray(KEY_CHECKSUM);
    }

    /** Returns the one instance for the resource. */
    public static ResourceIdentifier getIdentifier(int region, int type, String id) {
        // A probe instance is built only for the lookup and is kept only when no instance is known
        // yet.
        ResourceIdentifier rid = new ResourceIdentifier(region, type, id);
        // Lookup and insert run under one lock, so two threads asking for the same resource get
        // the same instance.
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
                // An equal entry already in the table is replaced by the stored one.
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
                    // Each identifier becomes a nested message under field 1 of the output.
                    out.write(1, new ProtocolBufferOutput().write(KEY_REGION, rid.region).write(KEY_TYPE, rid.type)
                            .write(KEY_ID, rid.id).write(KEY_CHECKSUM, rid.checksum));
                }
            }
        }
        return out;
    }

    private FileCache getCache() throws Exception {
        // Type 1 resources go to the "ct" cache and all other types to "res".
        return new FileCache(type == 1 ? "ct" : "res");
    }

    private String getKey() {
        // Region 3, type 0, id "17" gives "3_0_17"; type 1 with id "17" gives "17" in every
        // region.
        return type == 1 ? id : region + "_" + type + "_" + id;
    }

    /** Returns the resource as valid now, as getResource(0). */
    public byte[] getResource() throws Exception {
        return getResource(0);
    }

    /**
     * Returns the resource as valid at time (0 is now): the cached copy while its checksum is that
     * validity's, otherwise the server's, which is then cached. Null when the server has no such
     * resource then.
     */
    public synchronized byte[] getResource(long time) throws Exception {
        // Synchronized on the shared instance, so concurrent callers for one resource wait for a
        // running fetch instead of fetching twice.
        ResourceValidity validity = ResourceValidity.getValidity(region, type, id, time);
        if (validity == null || XUtils.equals(ResourceValidity.EMPTY_VALIDITY, validity.checksum)) {
            return null;
        }
        FileCache cache = getCache();
        // The cache is read only when the remembered checksum matches the current validity's; on a
        // mismatch or a cache miss the server is asked. After removeResource the checksum is null,
        // so the next call always fetches.
        byte[] data = XUtils.equals(checksum, validity.checksum) ? cache.get(getKey(), 0) : null;
        if (data == null) {
            data = getResourceFromServer(time);
            cache.set(getKey(), data);
            // The checksum is set only after the cache write; if the fetch throws, neither the
            // cache nor the checksum changes and the next call tries again.
            checksum = validity.checksum;
        }
        return data;
    }

    /** The cache record name of a further copy of the resource, such as the next timetable's. */
    public String getKey(String name) {
        // Key "3_0_17" with name "next" gives "3_0_17.next".
        return getKey() + "." + name;
    }

    /**
     * Returns the resource as valid at time, kept in the cache under key: the kept copy while it
     * was stored with that validity's checksum, otherwise the server's. Null when the server has
     * no such resource then.
     */
    public synchronized byte[] getResourceForKey(String key, long time) throws Exception {
        ResourceValidity validity = ResourceValidity.getValidity(region, type, id, time);
        if (validity == null || XUtils.equals(ResourceValidity.EMPTY_VALIDITY, validity.checksum)) {
            return null;
        }
        FileCache cache = getCache();
        // The checksum bytes are read as an unsigned number and cut to the lowest 64 bits to form
        // the cache stamp; bytes 0x01 0x02 give 258.
        long stamp = new BigInteger(1, validity.checksum).longValue();
        byte[] data = cache.get(key, stamp);
        if (data == null) {
            data = getResourceFromServer(time);
            // Unlike getResource, the remembered checksum is not touched; this key's freshness
            // depends only on the stamp stored with it.
            cache.set(key, data, 0, data.length, stamp);
        }
        return data;
    }

    /** Fetches the resource as valid at time (0 is now) from the server. */
    public byte[] getResourceFromServer(long time) throws Exception {
        return ResourceRequests.getResource(this, time);
    }

    /** The validity of the resource at time (0 is now), or null when it has none then. */
    public ResourceValidity getValidity(long time) {
        return ResourceValidity.getValidity(region, type, id, time);
    }

    /** The checksum of the resource as valid at time; EMPTY_VALIDITY when the server has none then. */
    public byte[] getValidityChecksum(long time) {
        ResourceValidity validity = getValidity(time);
        // Callers always get an array: a missing validity and an empty one both give
        // EMPTY_VALIDITY.
        return validity == null ? ResourceValidity.EMPTY_VALIDITY : validity.checksum;
    }

    /** Drops the cached copy of the resource. */
    public static void removeResource(ResourceIdentifier rid) throws Exception {
        // Works through the shared instance, so the cleared checksum is the one getResource
        // checks, even when rid is a separate object.
        ResourceIdentifier known = getIdentifier(rid.region, rid.type, rid.id);
        // Takes the same monitor as getResource, so a running fetch finishes before the copy is
        // dropped.
        synchronized (known) {
            known.getCache().set(known.getKey(), null);
            known.checksum = null;
        }
    }

    /** A copy read back from an intent or saved state stands for the one instance of its resource. */
    private Object readResolve() {
        // Java serialization calls this after reading, so a deserialized identifier is swapped for
        // the shared instance, or becomes it, and never keeps a checksum of its own.
        synchronized (identifiers) {
            ResourceIdentifier known = identifiers.get(this);
            if (known != null) {
                return known;
            }
            identifiers.put(this, this);
            return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourceIdentifier)) {
            return false;
        }
        ResourceIdentifier other = (ResourceIdentifier) o;
        // The checksum is left out, so identifiers of one resource are equal whatever copy they
        // remember.
        return region == other.region && type == other.type && XUtils.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals; a null id adds 0.
        return (region * 31 + type) * 31 + (id == null ? 0 : id.hashCode());
    }

    @Override
    public String toString() {
        // Gives text such as "3/0/17", the same form ResourceValidity uses as its table key.
        return ResourceValidity.key(region, type, id);
    }
}
