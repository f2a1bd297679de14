package com.garsavio.bitmap;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Tries to use the primary bitmap hasher and caches the results form the secondary hasher
 */
public class CachingHasher implements BitmapHasher {
	Map cache;
	BitmapHasher primary;
	BitmapHasher fallback;
	private final Map<Object, WeakReference<Bitmap>> owners = new HashMap<Object, WeakReference<Bitmap>>();
	
	/**
	 * Create a new CachingHasher using a primary and fallback scheme
	 * @param primaryHasher e.g. {@link NativeIdHasher}
	 * @param fallbackHasher e.g. {@link ContentHasher}
	 */
	public CachingHasher(BitmapHasher primaryHasher, BitmapHasher fallbackHasher){
		cache = new HashMap();
		primary = primaryHasher;
		fallback = fallbackHasher;
	}
	
	public Object getKey(Bitmap b) {
		// The primary key indexes the cache, and the fallback hash runs only on a miss. Bitmaps
		// sharing a primary key get a cached hash only if it was stored for the same bitmap; -1 is not cached.
		Object key = primary.getKey(b);
		if(key instanceof Number && ((Number) key).longValue() == -1){
			return fallback.getKey(b);
		}
		WeakReference<Bitmap> owner = owners.get(key);
		if(cache.containsKey(key) && owner != null && owner.get() == b){
			// take the hash from the cache in this case
			return cache.get(key);
		} else {
			Object hash = fallback.getKey(b);
			cache.put(key, hash);
			owners.put(key, new WeakReference<Bitmap>(b));
			return hash;
		}
	}

}
