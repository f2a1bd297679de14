/*
 * Pairs a captured view bitmap with the element bounds it was taken at, for merging in
 * BitmapUtils.
 */
package com.garsavio.android.helpers;

import android.graphics.Bitmap;

public class Snapshot2 {
	public Bitmap bitmap;
    public Bounds bounds;
}
