package de.brilaro.wdg.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FeaturesWDG;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.ImageOrientation;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.codec.ImageCodecFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 * The graphics back end over android.graphics. Bitmaps are ARGB_8888 (PM_RGBA_8888) or, for the
 * 8 bit formats, ALPHA_8.
 */
public class AndroidGraphics implements IGraphics {
   private static final AndroidGraphics sInstance = new AndroidGraphics();

   @Nullable
   private volatile File mTemporaryFolder;
   private final AndroidFontManager mFontManager = new AndroidFontManager(this);

   protected AndroidGraphics() {
   }

   public static AndroidGraphics getInstance() {
      return sInstance;
   }

   /** Where temporary files (e.g. extracted fonts) go. */
   public void setTemporaryFolder(File folder) {
      mTemporaryFolder = folder;
   }

   @Nullable
   public File getTemporaryFolder() {
      return mTemporaryFolder;
   }

   @Override
   public FontManager getFontManager() {
      return mFontManager;
   }

   /** Makes the IBitmap of this graphics for an Android bitmap. */
   protected AndroidBitmap newBitmap(Bitmap bitmap, PixelFormat format) {
      return new AndroidBitmap(this, bitmap, format);
   }

   private AndroidBitmap newBitmap(Bitmap bitmap) {
      return newBitmap(bitmap, AndroidBitmap.formatOf(bitmap.getConfig()));
   }

   AndroidBitmap wrapBitmap(Bitmap bitmap) {
      return newBitmap(bitmap);
   }

   static Bitmap.Config configOf(PixelFormat format) {
      switch (format) {
         case GRAY8:
         case N8:
            return Bitmap.Config.ALPHA_8;
         case RGB_565:
            return Bitmap.Config.RGB_565;
         default:
            return Bitmap.Config.ARGB_8888;
      }
   }

   @Override
   public AndroidBitmap createBitmap(int width, int height) {
      return createBitmap(width, height, PixelFormat.N32);
   }

   /** 32 bit formats are made in the platform's byte order (PM_RGBA_8888 or PM_BGRA_8888). */
   @Override
   public AndroidBitmap createBitmap(int width, int height, PixelFormat format) {
      Bitmap.Config config = configOf(format);
      Bitmap b = BitmapPoolFactory.getDefaultPool().obtain(width, height, config);
      return newBitmap(b, config == Bitmap.Config.ARGB_8888 ? AndroidBitmap.formatOf(config) : format);
   }

   @Override
   public ICanvas createCanvas(IBitmap bitmap) {
      return new AndroidCanvas(this, new Canvas(((AndroidBitmap) bitmap).unwrap()));
   }

   @Override
   public IPaint createPaint() {
      return new AndroidPaint(this);
   }

   @Override
   public IMatrix createMatrix() {
      return new AndroidMatrix(this, new Matrix());
   }

   @Override
   public IPath createPath() {
      return new AndroidPath();
   }

   @Override
   public IXfermode createXfermode(IXfermode.Mode mode) {
      return new AndroidXfermode(mode);
   }

   @Override
   public IShader createBitmapShader(IBitmap bitmap, IShader.TileMode tileX, IShader.TileMode tileY) {
      return new AndroidShader(AndroidBitmap.createAndroidBitmap(bitmap).unwrap(), tileX, tileY);
   }

   @Override
   public IBitmap decodeStream(InputStream in) {
      return decodeStream(in, ImageDecoderOptions.simple());
   }

   @Override
   public IBitmap decodeFile(File file) {
      try (InputStream in = new FileInputStream(file)) {
         return decodeStream(in, ImageDecoderOptions.simple());
      } catch (IOException e) {
         throw new DecodingException("cannot read " + file, e);
      }
   }

   /** Decodes like {@link #decodeStream(InputStream, ImageDecoderOptions)} from a file. */
   @Override
   public IBitmap decodeFile(File file, ImageDecoderOptions options) {
      try (InputStream in = new FileInputStream(file)) {
         return decodeStream(in, options);
      } catch (IOException e) {
         throw new DecodingException("cannot read " + file, e);
      }
   }

   private static byte[] readAll(InputStream in) {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         byte[] buf = new byte[64 * 1024];
         int n;
         while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
         }
         return bos.toByteArray();
      } catch (IOException e) {
         throw new DecodingException("cannot read image data", e);
      }
   }

   private static boolean isPlatformFormat(byte[] data) {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
      return bounds.outWidth > 0 && bounds.outHeight > 0;
   }

   private static DecodingException unsupported(byte[] data) {
      if (FeaturesWDG.PrintSrcAnalyzeIfDecodingFailed.isActive()) {
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < Math.min(16, data.length); i++) {
            sb.append(String.format("%02x ", data[i] & 0xff));
         }
         LoggerFactory.getLogger(AndroidGraphics.class).warn("cannot decode {} bytes starting with {}", data.length, sb);
      }
      return new DecodingException("unsupported image format");
   }

   /** Reads size and orientation; throws DecodingException if the data is no image. */
   public static ImageInfo decodeInfo(byte[] data) {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
         ImageInfo other = ImageCodecFactory.decodeInfo(data);
         if (other != null) {
            return other;
         }
         throw unsupported(data);
      }
      MetaTags.IExifRead exif = null;
      try {
         exif = MetaTags.loadFromStream(new ByteArrayInputStream(data)).toExifRead();
      } catch (IOException | RuntimeException e) {
         // no readable EXIF
      }
      ImageOrientation orientation = exif == null || exif.getOrientation() == null ? ImageOrientation.TopLeftSide
            : exif.getOrientation();
      return new ImageInfo(new Dimension(bounds.outWidth, bounds.outHeight), orientation, exif);
   }

   /**
    * Decodes the image, upright if options ask for auto rotation, and scaled to the options' scale
    * of the (shown) size. Sets the options' out image info.
    */
   @Override
   public IBitmap decodeStream(InputStream in, ImageDecoderOptions options) {
      byte[] data = readAll(in);
      ImageInfo info = decodeInfo(data);
      options.setOutImageInfo(info);
      if (!isPlatformFormat(data)) {
         IBitmap other = ImageCodecFactory.decode(this, data);
         if (other == null) {
            throw unsupported(data);
         }
         return other;
      }

      boolean rotate = options.isAutoRotate() && info.getOrientation() != ImageOrientation.TopLeftSide;
      Dimension shown = options.isAutoRotate() ? info.getRotatedSize() : info.getUnrotatedSize();
      Scale scale = options.getScale();
      Dimension target = scale == null ? shown : scale.apply(shown);
      Dimension targetUnrotated = rotate && info.getOrientation().isSwappingSides()
            ? new Dimension(target.getHeight(), target.getWidth()) : target;

      Dimension src = info.getUnrotatedSize();
      int sample = 1;
      while (src.getWidth() / (sample * 2) >= targetUnrotated.getWidth()
            && src.getHeight() / (sample * 2) >= targetUnrotated.getHeight()) {
         sample *= 2;
      }
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inSampleSize = sample;
      opts.inMutable = true;
      opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
      if (b == null) {
         throw new DecodingException("failed to decode image of " + src);
      }
      if (b.getWidth() != targetUnrotated.getWidth() || b.getHeight() != targetUnrotated.getHeight()) {
         Bitmap scaled = Bitmap.createScaledBitmap(b, targetUnrotated.getWidth(), targetUnrotated.getHeight(), true);
         if (scaled != b) {
            b.recycle();
            b = scaled;
         }
      }
      if (rotate) {
         Matrix m = new Matrix();
         if (info.getOrientation().isMirrored()) {
            m.postScale(-1, 1);
         }
         m.postRotate(info.getOrientation().getDegrees());
         Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
         if (rotated != b) {
            b.recycle();
            b = rotated;
         }
      }
      if (!b.isMutable() || b.getConfig() != Bitmap.Config.ARGB_8888) {
         Bitmap copy = b.copy(Bitmap.Config.ARGB_8888, true);
         b.recycle();
         b = copy;
      }
      return newBitmap(b);
   }

   @Override
   public void encodeStream(IBitmap bitmap, OutputStream out, IImageFormat format, int quality) {
      Bitmap b = bitmap instanceof AndroidBitmap ? ((AndroidBitmap) bitmap).unwrap()
            : AndroidBitmap.createAndroidBitmap(bitmap).unwrap();
      if (b.getConfig() == Bitmap.Config.ALPHA_8) {
         // GRAY8 lives in ALPHA_8, which the encoders refuse: encode its values as an opaque grey image
         int[] px = new int[b.getWidth() * b.getHeight()];
         b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
         for (int i = 0; i < px.length; i++) {
            int v = px[i] >>> 24;
            px[i] = 0xFF000000 | v << 16 | v << 8 | v;
         }
         b = Bitmap.createBitmap(px, b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
      }
      Bitmap.CompressFormat cf;
      switch (format) {
         case PNG:
            cf = Bitmap.CompressFormat.PNG;
            break;
         case WEBP:
            cf = Bitmap.CompressFormat.WEBP_LOSSY;
            break;
         default:
            cf = Bitmap.CompressFormat.JPEG;
      }
      if (!b.compress(cf, quality, out)) {
         throw new UncheckedIOException(new IOException("failed to encode as " + format));
      }
   }

   @Override
   public void encodeFile(IBitmap bitmap, File file, IImageFormat format, int quality) {
      try (OutputStream out = new FileOutputStream(file)) {
         encodeStream(bitmap, out, format, quality);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
