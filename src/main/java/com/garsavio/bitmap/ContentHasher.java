package com.garsavio.bitmap;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;

import com.garsavio.util.ErrorLog;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculates a hash of the bitmap contents
 *
 */
public class ContentHasher implements BitmapHasher{
	/**
	 * Returns null instead of throwing when SHA-1 is not available.
	 */
	public static byte[] sha1(byte[] data) {
        byte[] digest = null;
        try {
               MessageDigest md = MessageDigest.getInstance("SHA-1");
               
               digest = md.digest(data);
        } catch (NoSuchAlgorithmException e) {
        	ErrorLog.logException("SHA-1 algorithm is not available...",e);
        }

        return digest;
	}
	
	public Object getKey(Bitmap b) {
		return computeHash(b);
	}

	/**
	 * Computes an SHA1-Hash of the Bitmap
	 * The bitmap is converted to a PNG format before hashing.
	 * @param b The bitmap to compute the hash for.
	 * @return The hash of the bitmap.
	 */
	public String computeHash(Bitmap b){
		long startTime = SystemClock.uptimeMillis();
		// The buffer is presized to the raw pixel byte count. For example, 400 row bytes times 300
		// rows gives 120000.
		ByteArrayOutputStream buff = new ByteArrayOutputStream(b.getRowBytes() * b.getHeight());
		// PNG is lossless, so the quality value 100 is ignored.
		b.compress(Bitmap.CompressFormat.PNG, 100, buff);
		// The key is the Base64 text of the digest, so equal PNG bytes give equal strings usable
		// as map keys.
		String hash = Base64.encodeToString(sha1(buff.toByteArray()), Base64.DEFAULT);
		long stopTime = SystemClock.uptimeMillis();
		ErrorLog.log("Hash computation took " + (stopTime - startTime) + " for " + (b.getRowBytes() * b.getHeight()) + " bytes.", 0);
		return hash;
	}
}
