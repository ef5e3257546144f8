/*
 * Loads images through the LayerRecordCache base by decoding each resource's bytes into a Bitmap.
 * It also keeps the CachedImage objects that asked before their image was ready. getLayer returns
 * a loaded image or records the asker. When the base reports a load, fireLayerLoaded hands the
 * Bitmap to each matching asker, removes it, and then passes the event on.
 */
package se.obvonia.android.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Vector;

import se.obvonia.android.mobitime.res.ResourceIdentifier;

/**
 * The cache of the server's images (resources named like "g/pm/5/64x24.png"), decoded to Bitmaps.
 * A CachedImage that asks while its image is loading gets it through setImage once it is there.
 */
public class ImageRecordCache extends LayerRecordCache
{
	/**
	 * Askers still waiting for their image; as a Vector, each single add, remove or copy is
	 * synchronized.
	 */
	private final Vector<CachedImage> waiting = new Vector<CachedImage>();

	public ImageRecordCache(int size)
	{
		super(size);
	}

	/** Returns the image, or null while it loads (or when the server has none). */
	public synchronized Object getLayer(CachedImage image)
	{
		// Looked up by the resource identifier, the same key fireLayerLoaded later compares
		// against.
		Object layer = getLayer(image.getResourceIdentifier());
		if (layer == null)
		{
			// Images of one resource are equal, so each is looked for by identity.
			for (CachedImage w : waiting)
				if (w == image)
					return null;
			waiting.add(image);
		}
		return layer;
	}

	@Override
	protected Object createLayer(Object resource) throws Exception
	{
		byte[] data = ((ResourceIdentifier) resource).getResource();
		// Missing bytes give a null layer instead of an exception; decodeByteArray also returns
		// null for bytes it cannot decode.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Override
	protected void fireLayerLoaded(Object resource, Object layer)
	{
		// Iterates a copy, so entries can be removed from the list inside the loop without a
		// ConcurrentModificationException.
		for (CachedImage image : waiting.toArray(new CachedImage[0]))
		{
			if (resource.equals(image.getResourceIdentifier()))
			{
				waiting.remove(image);
				image.setImage((Bitmap) layer);
			}
		}
		// The base's listeners are told only after the waiting images have received their Bitmap.
		super.fireLayerLoaded(resource, layer);
	}
}
