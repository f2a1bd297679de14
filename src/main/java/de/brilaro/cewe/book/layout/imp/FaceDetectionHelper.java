package de.brilaro.cewe.book.layout.imp;

import com.brilaro.wdg.FaceDetector;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import std.datasource.AccessId;
import std.datasource.abstractions.dao.Id;

/**
 * Runs the face detector on a downscaled gray copy of a photo.
 */
public final class FaceDetectionHelper {

	private FaceDetectionHelper() {
	}

	/**
	 * Decodes the photo to fit maxSize, converts it to 8 bit gray with an even width and lets dnn
	 * detect faces in it; the faces stay in dnn. Returns the width the detection ran on, so callers
	 * can scale the faces back.
	 */
	public static int runFaceDetection(FaceDetector dnn, AccessId acl, Id asset, int maxSize) throws Exception {
		IBitmap bmp = UtilBitmap.decodeBitmap(SkiaGraphics.getInstance(), acl, asset, Scale.scaleToFitInside(maxSize, maxSize)).get();
		IBitmap gray = null;
		try {
			gray = UtilBitmap.convertPixelFormat(bmp, PixelFormat.N8);
			if ((gray.getWidth() & 1) != 0) {
				IBitmap even = UtilBitmap.createBitmap(gray, gray.getWidth() - 1, gray.getHeight(), true);
				UtilBitmap.destroy(gray);
				gray = even;
			}
			dnn.detect(gray);
			return gray.getWidth();
		} finally {
			UtilBitmap.destroy(bmp);
			if (gray != null && gray != bmp) {
				UtilBitmap.destroy(gray);
			}
		}
	}
}
