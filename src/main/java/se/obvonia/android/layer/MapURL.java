/*
 * An immutable key for a server layer. equals and hashCode let it serve as a cache lookup key, and
 * toString gives the URI.
 */
package se.obvonia.android.layer;

import se.obvonia.util.XUtils;

/**
 * Names a layer on the server by its URI, and where LayerRecordCache keeps it: the record of that
 * name in a file cache store, stamped with a validity (0 takes the cache's own).
 */
public class MapURL
{
	private final String uri;
	private final String recordStoreName;
	private final long valid;

	public MapURL(String uri, String recordStoreName, long valid)
	{
		this.uri = uri;
		this.recordStoreName = recordStoreName;
		this.valid = valid;
	}

	public String getURI()
	{
		return uri;
	}

	public String getRecordStoreName()
	{
		return recordStoreName;
	}

	/** The record is named by the URI. */
	public String getRecordName()
	{
		return uri;
	}

	public long getValid()
	{
		return valid;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof MapURL))
			return false;
		MapURL other = (MapURL) o;
		// All three fields must match, so the same URI with another validity or store is a
		// different key.
		return uri.equals(other.uri) && XUtils.equals(recordStoreName, other.recordStoreName) && valid == other.valid;
	}

	@Override
	public int hashCode()
	{
		// Leaves out recordStoreName, which equals still compares, so equal keys still hash alike;
		// valid is truncated to int.
		return uri.hashCode() * 31 + (int) valid;
	}

	@Override
	public String toString()
	{
		return uri;
	}
}
