package com.garsavio.bitmap;

import android.graphics.Bitmap;

import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;

/**
 * Uses the unique internal id from the underlying C-object to obtain a unique key
 * Note: This implementation relies on android specific private fields and is not crossplatform.
 *
 */
public class NativeIdHasher implements BitmapHasher {
	private final String fieldName; // native instance
	/**
	 * Create a new NativeIdHasher
	 * @param isJellyBean Set to true to read the "mNativePtr" field instead of "mNativeBitmap".
	 */
	public NativeIdHasher(boolean isJellyBean){
		// If the chosen field does not exist on the running platform, every lookup fails and
		// returns -1.
		fieldName = isJellyBean ?
				"mNativePtr" :
				"mNativeBitmap"
			;
	}

	private Long parseId(Object obj){
		return Long.valueOf(obj.toString());
	}

	public Object getKey(Bitmap b) {
		return getNativeId(b);
	}

	/**
	 * Obtains the native bitmap id
	 * @param b Bitmap to obtain the id for
	 * @return Native internal id of the bitmap, or -1 if it is not available.
	 */
	public Long getNativeId(Bitmap b){
		try {
			Field nativeField = b.getClass().getDeclaredField(fieldName);
			nativeField.setAccessible(true);
			// The value goes through toString and Long.valueOf, so an int field and a long field
			// both work.
			long nativeInstance = parseId(nativeField.get(b));
			return nativeInstance;

		} catch (Exception e) {
			ErrorLog.logException(e);
			ErrorLog.logError("Could not find nativeId");
			// All failures share -1, so every unreadable bitmap yields the same key.
			return -1l;
		}
	}
}
