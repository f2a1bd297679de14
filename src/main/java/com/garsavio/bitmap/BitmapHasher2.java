package com.garsavio.bitmap;

import android.graphics.Bitmap;
import android.util.Base64;

import java.nio.ByteBuffer;

/**
 * Content key from the raw pixels (SHA-1 of size and pixel bytes, Base64), without encoding the
 * bitmap as an image first.
 */
public class BitmapHasher2 implements BitmapHasher {
	public Object getKey(Bitmap b) {
		ByteBuffer pixels = ByteBuffer.allocate(b.getRowBytes() * b.getHeight() + 8);
		pixels.putInt(b.getWidth());
		pixels.putInt(b.getHeight());
		b.copyPixelsToBuffer(pixels);
		byte[] hash = ContentHasher.sha1(pixels.array());
		return hash == null ? null : Base64.encodeToString(hash, Base64.NO_WRAP);
	}
}
