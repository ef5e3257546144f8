/*
 * A single callback that receives the requested key together with the loaded layer object.
 */
package se.obvonia.android.layer;

/**
 * Told by a LayerRecordCache when a layer it was asked for has been loaded. Called on the cache's
 * worker thread.
 */
public interface LayerListener
{
	void layerLoaded(Object resource, Object layer);
}
