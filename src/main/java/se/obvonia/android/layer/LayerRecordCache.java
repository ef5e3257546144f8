/*
 * Keeps a bounded in-memory cache of decoded layers keyed by MapURL or ResourceIdentifier, filled
 * by one background thread. A getLayer miss queues the key in load, wakes or starts the thread,
 * and returns null. The thread later builds the layer from the file cache, a download or the
 * identifier's bytes, stores it, and tells each LayerListener. Both maps are guarded by this
 * object's monitor, on which the thread also waits for work.
 */
package se.obvonia.android.layer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.FileCache;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.Logger;

public class LayerRecordCache implements Runnable
{
	protected static final int VERSION = 1;

	protected static final Object LOAD_VALUE = new Object();
	public static final Object EMPTY_LAYER = new Object();

	protected static final Logger logger = new Logger("LRC");

	protected static final int RECORD_CACHE_USABLE_LIMIT = 10;
	protected static final int RECORD_CACHE_REMOVE_SIZE = 10;

	protected Vector<LayerListener> listeners = new Vector<LayerListener>();
	protected Hashtable<Object, CacheLayer> memcache = new Hashtable<Object, CacheLayer>();
	protected Hashtable<Object, Object> load = new Hashtable<Object, Object>();

	protected Thread thread;
	
	/**
	 * Default validity for file-cache entries when a MapURL gives none. Changing it through
	 * setValid empties both maps.
	 */
	protected long valid;

	public int size;
	public boolean hasatime;
	public boolean downloadDisabled;

	public LayerRecordCache(int size)
	{
		this.size = size;
	}

	public LayerRecordCache(LayerListener l, int size)
	{
		this.size = size;
		addLayerListener(l);
	}

	public void addLayerListener(LayerListener l)
	{
		listeners.add(l);
	}

	public void removeLayerListener(LayerListener l)
	{
		listeners.remove(l);
	}

	public synchronized Object getLayer(MapURL mapURL)
	{
		CacheLayer l;

		if ((l = memcache.get(mapURL)) != null)
		{
			// A hit refreshes the entry's time, which the loader compares when it evicts the least
			// recently used entry.
			l.time = System.currentTimeMillis();
			return l.layer;
		}

		return loadLayer(mapURL);
	}

	public synchronized Object getLayer(ResourceIdentifier resourceIdentifier)
	{
		CacheLayer l;

		if ((l = memcache.get(resourceIdentifier)) != null)
		{
			l.time = System.currentTimeMillis();
			return l.layer;
		}

		return loadLayer(resourceIdentifier);
	}

	protected synchronized Object loadLayer(Object resource)
	{
		load.put(resource, LOAD_VALUE);

		// notify wakes the loader thread waiting on this monitor in run.
		if (thread != null && thread.isAlive())
			notify();
		else
			start();

		return null;
	}

	public synchronized Vector<Object> getLayers()
	{
		Vector<Object> v = new Vector<Object>();

		for (Enumeration<Object> enumeration = memcache.keys(); enumeration.hasMoreElements();)
		{
			Object key = enumeration.nextElement();
			CacheLayer l = memcache.get(key);

			if (l != null)
				v.addElement(l.layer);
		}

		return v;
	}

	public synchronized void clear()
	{
		memcache.clear();
		load.clear();
	}

	public synchronized void setValid(long valid)
	{
		if (valid != this.valid)
		{
			this.valid = valid;
			clear();
		}
	}

	protected void start()
	{
		thread = new Thread(this);
		thread.start();
	}

	public void run()
	{
		while (true)
		{
			Object object = null;
			Object layer = null;
			
			try
			{
				boolean cached;
				
				synchronized (this)
				{
					while (load.isEmpty()) wait(300000);
					
					// Hashtable key order is unspecified, so queued keys are taken in no
					// particular order. A key that is already cached is skipped and only removed
					// from load in finally.
					object = load.keys().nextElement();
					cached = memcache.containsKey(object);
				}
				
				// The layer is created outside the lock since it may involve a download
				if (!cached)
				{
					layer = createLayer(object);
					// A null layer, for example when nothing is in the file cache and downloads
					// are disabled, is neither stored nor reported.
					if (layer != null)
					{
						synchronized (this)
						{
							// With the cache full, the entry with the smallest time is chosen for
							// removal, and ties go to the one enumerated later. With size 1, the
							// single existing entry is chosen each time.
							if (memcache.size() >= size)
							{
								CacheLayer remove = null;
								
								// Evict the least recently used layer
								for (Enumeration<CacheLayer> e = memcache.elements(); e.hasMoreElements();)
								{
									CacheLayer l = e.nextElement();
									if (remove == null || l.time <= remove.time)
										 remove = l;
								}
								
								if (remove != null)
									memcache.remove(remove.url);
							}
							
							memcache.put(object, new CacheLayer(object, layer, System.currentTimeMillis()));
						}
						
						fireLayerLoaded(object, layer);
					}
				}
			}
			catch (HttpException e)
			{
				handleHttpException(e);
			}
			catch (Throwable t)
			{
				logger.log(t);
			}
			finally
			{
				// The key leaves load even when creation throws, so a failed load is retried only
				// when it is requested again.
				if (object != null)
					load.remove(object);
			}
		}
	}

	protected void handleHttpException(HttpException e)
	{
		logger.log(e);
	}

	protected Object createLayer(Object resource) throws Exception
	{
		LogUtils.d("LRC", "Create layer");
		
		if (resource instanceof MapURL)
		{
			MapURL mapURL = (MapURL) resource;
			byte[] data;
			
			long valid = mapURL.getValid();
			// A zero validity on the MapURL falls back to the cache-wide value.
			if(valid == 0) valid = this.valid;

			Object layer = null;
			String key = mapURL.getRecordName();
			FileCache cache = new FileCache(mapURL.getRecordStoreName());
			cache.hasatime = hasatime;

			try
			{
				// Any failure reading or decoding the file copy is swallowed, leaving layer null
				// so the code downloads instead.
				if ((data = cache.get(key, valid)) != null)
					layer = createLayer(mapURL, data);
			}
			catch (Exception ignore)
			{
			}

			if (layer == null && downloadDisabled == false)
			{
				data = XConnector.load(mapURL.getURI());
				// Decoding happens before the file write, so data that fails to decode throws and
				// is never written to the file cache.
				layer = createLayer(mapURL, data);
				cache.set(key, data, 0, data.length, valid);
			}

			return layer;
		}
		else if (resource instanceof ResourceIdentifier)
		{
			return createLayer(null, ((ResourceIdentifier) resource).getResource());
		}
		else
		{
			throw new IllegalArgumentException("Invalid layer!");
		}
	}

	protected Object createLayer(MapURL mapURL, byte[] data)
	{
		ByteArrayInput bai = new ByteArrayInput(data);
		// The data starts with two packed unsigned numbers: a version that must equal VERSION,
		// then the format passed to the overload below.
		int version = bai.readUPacked();
		if (version == VERSION)
			return createLayer(mapURL, bai.readUPacked(), bai);
		else
			throw new IllegalArgumentException(String.format(MobiTimeApplication.instance.getString(R.string.tr_16_7), String.valueOf(version)));
	}

	protected Object createLayer(MapURL mapURL, int format, ByteArrayInput bai)
	{
		// Every format is rejected here, so a subclass must override this method to build any
		// layer.
		throw new IllegalArgumentException("Invalid type: " + format);
	}

	protected void fireLayerLoaded(Object resource, Object layer)
	{
		// A copy, so listeners added or removed meanwhile on another thread do not break the loop.
		for (LayerListener l : listeners.toArray(new LayerListener[0]))
		{
			l.layerLoaded(resource, layer);
		}
	}

}
