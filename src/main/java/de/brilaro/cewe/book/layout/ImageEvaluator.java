/*
 * Builds image metadata for one asset: both methods record the rotated image size as the area, and
 * evaluateFaces also adds one area of interest per face the detector reports. Any Throwable,
 * errors included, is rethrown wrapped in a checked Exception.
 */
package de.brilaro.cewe.book.layout;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FaceDetector;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.book.layout.imp.FaceArea;
import de.brilaro.cewe.book.layout.imp.FaceDetectionHelper;
import de.brilaro.cewe.book.layout.imp.ScaledArea;
import de.brilaro.cewe.book.layout.imp.SimpleArea;
import de.brilaro.cewe.book.layout.imp.SimpleAreaOfInterest;

import std.datasource.AccessId;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class ImageEvaluator {


	/**
	 * Reads only the rotated dimensions and runs no detection, so this path adds no areas of
	 * interest.
	 */
	public static ImageMeta unevaluated(AccessId acl, Id asset) throws Exception {
		try {
			Dimension dim = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), acl, asset, VFS.getCache(), false).get();
			de.brilaro.cewe.book.layout.imp.ImageMeta meta = new de.brilaro.cewe.book.layout.imp.ImageMeta();
			meta.setArea(new SimpleArea(0, 0, dim.getWidth(), dim.getHeight()));
			return meta;
		}
		catch (Throwable th) {
			throw new Exception(th);
		}
	}

	public static ImageMeta evaluateFaces(final FaceDetector dnn, AccessId acl, Id asset, int maxSize) throws Exception {
		try {
			final de.brilaro.cewe.book.layout.imp.ImageMeta meta = new de.brilaro.cewe.book.layout.imp.ImageMeta();
			SkiaGraphics graphics = SkiaGraphics.getInstance();
			ImageInfo imageInfo = UtilBitmap.decodeInfo(graphics, acl, asset, new BitmapLookAndFeel.LoadFlag[0]).get();
			Dimension imgDim = imageInfo.getRotatedSize();
			meta.setArea(new SimpleArea(0, 0, imgDim.getWidth(), imgDim.getHeight()));
			// Detection has to run before the loop, because the face count and faces are read back
			// from the same detector object afterwards.
			int targetWidth = FaceDetectionHelper.runFaceDetection(dnn, acl, asset, maxSize);

			// detection ran on a downscaled image, scale faces back to the original size
			double factor = (imgDim.getWidth()*1.0/targetWidth);

			for (int i = 0;i < dnn.getFaceCount();i++) {
				FaceArea face = new FaceArea(dnn.getFace(i));
				ScaledArea scaledArea = new ScaledArea(face, 1.5f, 2f);
				// Each enlarged face box is scaled by factor and truncated: an original width of
				// 4000 and a targetWidth of 1000 give 4.0, so x=100 becomes 400.
				meta.addAreaOfInterest(new SimpleAreaOfInterest((int)(scaledArea.x() * factor), (int)(scaledArea.y() * factor), (int)(scaledArea.x2() * factor), (int)(scaledArea.y2() * factor)));
			}

			return meta;
		} catch (Throwable th) {
			throw new Exception(th);
		}
	}
}
