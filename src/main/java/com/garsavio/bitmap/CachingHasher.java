package com.garsavio.bitmap;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Tries to use the primary bitmap hasher and caches the results form the secondary hasher
 */
public class CachingHasher implements BitmapHasher {
	Map cache;
	BitmapHasher primary;
	BitmapHasher fallback;
	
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
		// sharing a primary key, such as -1, all get the hash cached first.
		Object key = primary.getKey(b);
		if(cache.containsKey(key)){
			// take the hash from the cache in this case
			return cache.get(key);
		} else {
			Object hash = fallback.getKey(b);
			cache.put(key, hash);
			return hash;
		}
	}

}
