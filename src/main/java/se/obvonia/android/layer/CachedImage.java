/*
 * Holds one image identified by a ResourceIdentifier and fetches it lazily from an
 * ImageRecordCache, which is the static IMAGE_CACHE unless one is passed in. getImage returns the
 * held bitmap, otherwise asks the cache, and falls back to a default while nothing is available.
 * setImage stores a delivered bitmap and passes it to the registered callback. Equality and hash
 * follow the identifier, so instances with the same identifier are equal.
 */
package se.obvonia.android.layer;

import android.graphics.Bitmap;
import android.view.View;

import se.obvonia.android.mobitime.res.ResourceIdentifier;

public class CachedImage 
{	
	public static final ImageRecordCache IMAGE_CACHE = new ImageRecordCache(1);
	
	public interface onImageDownloaded {
		public void onDownloaded(Bitmap image);
	}
	private onImageDownloaded callback;
	
	public void setOnImageDownloadCallback(onImageDownloaded callback) {
		this.callback = callback;
	}
	
	private ResourceIdentifier rid;
	private Bitmap image;
	private ImageRecordCache cache;
	private String tag;
	
	public CachedImage(ImageRecordCache cache) {
		this.cache = cache;
	}
	
	public CachedImage(ImageRecordCache cache, ResourceIdentifier rid, View container, String tag) {
		this.cache = cache;
		this.rid = rid;
		this.tag = tag;
	}
	
	public CachedImage(ImageRecordCache cache, ResourceIdentifier rid, View container) {
		this(cache, rid, container, null);
	}
	
	public CachedImage() {
		this(IMAGE_CACHE);
	}
	
	public CachedImage(ResourceIdentifier rid) {
		this(IMAGE_CACHE, rid, null);
	}
	
	public CachedImage(ResourceIdentifier rid, View container) {
		this(IMAGE_CACHE, rid, container);
	}
	
	public CachedImage(ResourceIdentifier rid, View container, String tag) {
		this(IMAGE_CACHE, rid, container, tag);
	}
	
	
	/**
	 * Return Bitmap or defaultImage
	 * @param defaultImage
	 * @return
	 */
	public Bitmap getImage(Bitmap defaultImage) {
		Bitmap bmp = getImage0();
		if (bmp == null) return defaultImage;
		return bmp;
	}

	private synchronized Bitmap getImage0() {
		// Once a bitmap is held it is returned without asking the cache again. Without an
		// identifier there is nothing to look up, so the result is null.
		if (image != null) return image;
		if (rid != null) {
			// When the cache returns null the field stays null, so the next call asks again.
			image = (Bitmap) cache.getLayer(this);
			return image;
		}
		return null;
	}
	
	/**
	 * Changing the identifier recycles the old bitmap so that the next getImage fetches the new
	 * one.
	 */
	public void setResourceIdentifier(ResourceIdentifier rid) {
		this.rid = rid;
		clearImage();
	}
	
	public ResourceIdentifier getResourceIdentifier() {
		return this.rid;
	}
	
	public synchronized void setImage(Bitmap image) {
		this.image = image;
		if (callback != null) callback.onDownloaded(image);
	}
	
	public synchronized void clearImage() {
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
		image = null;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (object instanceof CachedImage) {
			CachedImage i = (CachedImage) object;
			return this.rid.equals(i.rid);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return rid.hashCode();
	}
}
