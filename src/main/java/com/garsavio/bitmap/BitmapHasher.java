package com.garsavio.bitmap;

import android.graphics.Bitmap;

/**
 * Encapsulates how keys for bitmaps are generated 
 *
 */
public interface BitmapHasher{
	/**
	 * Obtains the key for the bitmap.
	 * Keys should follow map key rules. Bitmaps with same content should obtain the same key.
	 * @param b Bitmap to generate key for.
	 * @return Generated key for bitmap b.
	 */
	public Object getKey(Bitmap b);
}
