/*
 * A plain holder whose public fields the owning cache reads and overwrites directly; the
 * constructor only stores its three arguments, with no checks.
 */
package se.obvonia.android.layer;

/**
 * A loaded layer in the memory of a LayerRecordCache: its key, the layer, and when it was last
 * used.
 */
public class CacheLayer
{
	public Object url;
	public Object layer;
	public long time;

	public CacheLayer(Object url, Object layer, long time)
	{
		this.url = url;
		this.layer = layer;
		this.time = time;
	}
}
