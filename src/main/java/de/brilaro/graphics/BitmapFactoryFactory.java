package de.brilaro.graphics;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import de.brilaro.core.graphics.Dimension;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives the bitmap factory that reads image sizes and EXIF data of local files through the
 * Android platform.
 */
public final class BitmapFactoryFactory {
    private static final BitmapFactoryFactory sInstance = new BitmapFactoryFactory();
    private final AndroidBitmapFactory mFactory = new AndroidBitmapFactory();

    private BitmapFactoryFactory() {
    }

    public static BitmapFactoryFactory getInstance() {
        return sInstance;
    }

    public AndroidBitmapFactory getBitmapFactory() {
        return mFactory;
    }

    public static final class AndroidBitmapFactory {
        /**
         * Reads only the header. With rotated set, an EXIF orientation of 90 or 270 degrees swaps
         * width and height.
         */
        public Dimension decodeBitmapSize(String path, boolean rotated) throws IOException {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                throw new IOException("not a decodable image: " + path);
            }
            if (rotated) {
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_ROTATE_270:
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        return new Dimension(opts.outHeight, opts.outWidth);
                    default:
                        break;
                }
            }
            return new Dimension(opts.outWidth, opts.outHeight);
        }

        /**
         * All EXIF tags the platform knows that the file holds, by tag name.
         */
        public Map<String, String> readExifAttributes(String path) throws IOException {
            ExifInterface exif = new ExifInterface(path);
            Map<String, String> res = new TreeMap<>();
            for (Field f : ExifInterface.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && f.getName().startsWith("TAG_")) {
                    try {
                        String tag = (String) f.get(null);
                        String value = exif.getAttribute(tag);
                        if (value != null) {
                            res.put(tag, value);
                        }
                    } catch (IllegalAccessException e) {
                        // public constant, cannot happen
                    }
                }
            }
            return res;
        }
    }
}
