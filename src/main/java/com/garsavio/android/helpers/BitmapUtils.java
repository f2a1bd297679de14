/*
 * Captures view images as Snapshot2 objects (a bitmap plus the element's bounds), merges a list of
 * them into one bitmap, compresses bitmaps to JPEG or PNG bytes and recycles snapshot bitmaps.
 * mergeImages copies the first snapshot's bitmap as the base and draws each later bitmap onto it
 * at that snapshot's bounds x and y, in the base bitmap's pixel space.
 */
package com.garsavio.android.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garsavio.android.UiElement;
import com.garsavio.util.ErrorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class BitmapUtils {
	
	public static Bitmap mergeImages(ArrayList snapshots) {
		try {
			Bitmap currentMerge = null;
			Canvas canvas = null;
			Iterator it = snapshots.iterator();
			while (it.hasNext()) {
				Snapshot2 snapshot = (Snapshot2)it.next();
				if (canvas == null) {
					currentMerge = BitmapUtils.copyBitmap(snapshot.bitmap);
					if (snapshots.size() > 1) {
						// In case we only got one snapshot, the canvas
						// object is just not needed.
						canvas = new Canvas(currentMerge);
					}
				} else {
					canvas.drawBitmap(snapshot.bitmap, snapshot.bounds.x, snapshot.bounds.y, null);
				}
			}
			// An empty list returns null, and a single snapshot returns a copy of its bitmap with
			// no drawing.
			return currentMerge;
		} catch (Exception e) {
			ErrorLog.logError("Failed to merge images.", e);
		}
		return null;
	}
	
	public static byte[] compressBitmap(Bitmap bitmap, String type, int quality) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.CompressFormat t;
		// Any type other than jpeg or png, in any letter case, returns null without compressing.
		if (type.equalsIgnoreCase("jpeg")) t = Bitmap.CompressFormat.JPEG;
		else if (type.equalsIgnoreCase("png")) t = Bitmap.CompressFormat.PNG;
		else return null;
		bitmap.compress(t, quality, out);
		byte[] result = out.toByteArray();
		out.close();
		return result;
	}
	
	public static Bitmap copyBitmap(Bitmap bitmap) {
		// The copy is made mutable because mergeImages wraps it in a Canvas and draws onto it.
		return bitmap.copy(bitmap.getConfig(), true);
	}
	
	public static void recycleAll(ArrayList list) {
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Snapshot2 ss = (Snapshot2)it.next();
			if (ss.bitmap != null) {
				ss.bitmap.recycle();
			}
		}
	}
	
	public static Snapshot2 captureElement(UiElement element) {
		if (element == null) {
			return null;
		}
		Bitmap bitmap = captureView(element.getView());
		Bounds bounds = element.getBounds();
		if (bitmap == null) {
			return null;
		}
		Snapshot2 snapshot = new Snapshot2();
		snapshot.bitmap = bitmap;
		snapshot.bounds = bounds;
		return snapshot;
	}
	
	private static Bitmap captureView(View view) {
		// The drawing cache is turned on only for this capture. Its bitmap is copied before the
		// cache is turned off, so the result does not depend on the view's cache.
		view.setDrawingCacheEnabled(true);
		Bitmap cache = view.getDrawingCache();
		Bitmap bitmap = cache == null ? null : BitmapUtils.copyBitmap(cache);
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}
}
