/*
 * Static helpers for IBitmap. They cover four jobs: making scaled, cropped or rotated copies by
 * drawing through a canvas; moving raw pixel bytes between locked ByteBuffers, often through
 * native routines; encoding and decoding images through streams or data sources; and storing image
 * metadata in a cache as DTO entries. The metadata is ImageInfo, rotated and unrotated dimensions,
 * and EXIF. Every buffer operation pairs lockData with unlockData in nested try/finally blocks, so
 * the destination is unlocked before the source even when the work throws. Decoding helpers read
 * an Id, decode it, and on success merge the ImageInfo into the cache. Lookup helpers check the
 * cache first and decode only when no usable value is stored.
 */
package com.brilaro.wdg;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.ds.DTImageInfo;
import com.brilaro.wdg.ds.DTTypedExif;
import com.brilaro.wdg.internal.Native;
import com.brilaro.wdg.skia.ImageBitmap;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.lang.NotYetImplementedException;

import io.IOErr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.ExceptionalFunction;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.AccessId;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTPixelUnrotatedDimension;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

/**
 * Several helper methods around Bitmap
 */
public class UtilBitmap {

   /**
    * Runs once, when the class is initialized. This happens before any helper here can reach the
    * Native calls used by the wrappers at the end of the class.
    */
   static
   {
      Native.ensure();
   }

   /**
    * Shared do-nothing bitmap. Every query returns 0, false or null, and destroy and the lock
    * calls do nothing. Because isDestroyed stays false and destroy has no effect, passing it to
    * destroy(IBitmap) leaves it usable for the next caller.
    */
   private static final IBitmap sEmpty = new IBitmap() {
      @Override
      public void checkDestroyed() {

      }

      @Override
      public void destroy() {

      }

      @Override
      public boolean isDestroyed() {
         return false;
      }

      @Override
      public void eraseColor(int color) {

      }


      @Override
      public long getAllocationByteCount() {
         return 0;
      }

      @Override
      public long getByteCount() {
         return 0;
      }

      @Override
      public int getDensity() {
         return 0;
      }

      @Override
      public Dimension getDimension() {
         return null;
      }

      @Override
      public IGraphics getGraphics() {
         return null;
      }

      @Override
      public int getHeight() {
         return 0;
      }

      @Override
      public int getPixel(int x, int y) {
         return 0;
      }

      @Override
      public PixelFormat getPixelFormat() {
         return null;
      }

      @Override
      public int getWidth() {
         return 0;
      }

      @Override
      public void setDensity(int density) {

      }

      @Override
      public void lockBitmap() {

      }

      @Override
      public void unlockBitmap() {
      }

      // Returns a null buffer, so none of the buffer-based helpers in this class can work on this
      // instance; for example, copy would dereference the null when it reads capacity.
      @Override
      public ByteBuffer lockData()
      {
         return null;
      }

      @Override
      public void unlockData() {

      }

   };

   /**
    * Private, so code outside this class cannot create instances.
    */
   private UtilBitmap() {
   }




   /**
    * Returns the same shared instance on every call, so callers can compare against it by
    * reference.
    */
   public static IBitmap empty() {
      return sEmpty;
   }

   /**
    * Passes the bitmap's own graphics as the target, so the result is meant to stay in the same
    * context as the source.
    */
   public static IBitmap createBitmap(IBitmap bitmap, int newWidth, int newHeight,
                                      boolean filter) {
      return createBitmap(bitmap.getGraphics(), bitmap, newWidth, newHeight, filter);
   }

   /**
    * Scales the whole bitmap by building a scale matrix from the size ratios. For example, 200x100
    * to 50x50 gives scaleWidth 0.25 and scaleHeight 0.5. A matrix that turns out to be the
    * identity (same size) makes the subset overload return a plain copy.
    */
   public static IBitmap createBitmap(IGraphics targetGraphics, IBitmap bitmap, int newWidth,
                                      int newHeight, boolean filter) {
      IMatrix m = bitmap.getGraphics().createMatrix();
      final int width = bitmap.getWidth();
      final int height = bitmap.getHeight();
      final float scaleWidth = ((float) newWidth) / width;
      final float scaleHeight = ((float) newHeight) / height;
      m.setScale(scaleWidth, scaleHeight);
      IBitmap newBitmap = createBitmap(bitmap, 0, 0, width, height, m, filter);

      // This is a reference comparison. If the drawn bitmap belongs to a different graphics
      // context, its bytes are copied into a new bitmap of the target context. The intermediate
      // bitmap is then destroyed so only the returned one needs releasing by the caller.
      if (newBitmap.getGraphics() != targetGraphics) {
         // transfer newBitmap
         IBitmap tmp = copy(targetGraphics, newBitmap);
         newBitmap.destroy();
         newBitmap = tmp;
      }
      return newBitmap;
   }

   /**
    * Returns a bitmap from a subset of the source bitmap transformed by the
    * optional matrix. A new bitmap is always created. It is initialized with
    * the same density as the original bitmap.
    *
    * If the requested subset is the whole source bitmap and no transformation
    * is applied, a plain copy of the source bitmap is returned.
    *
    * @param source The bitmap we are subsetting
    * @param x The x coordinate of the first pixel in source
    * @param y The y coordinate of the first pixel in source
    * @param width The number of pixels in each row
    * @param height The number of rows
    * @param m Optional matrix to be applied to the pixels
    * @param filter yes if the source should be filtered.
    *
    * @return A bitmap that represents the specified subset of source
    * @throws IllegalArgumentException if x + width or y + height exceed the
    * dimensions of the source bitmap
    */
   public static <IBMP extends IBitmap> IBMP createBitmap(IBMP source, int x, int y, int width, int height,
                                   IMatrix m, boolean filter) {
      // Only the far edges are compared with the source size. For example, x=10 and width=95 on a
      // 100-pixel-wide source gives 105 and throws.
      if (x + width > source.getWidth()) {
         throw new IllegalArgumentException("x + width must be <= bitmap.width()");
      }
      if (y + height > source.getHeight()) {
         throw new IllegalArgumentException("y + height must be <= bitmap.height()");
      }

      // the whole bitmap without transformation is just a copy
      if (x == 0 && y == 0 && width == source.getWidth()
              && height == source.getHeight() && (m == null || m.isIdentity())) {
         return (IBMP) copy(source.getGraphics(),source);
      }

      // srcR is the requested area in source coordinates, and dstR is the same size placed at the
      // origin. For example, x=10, y=20, width=30, height=40 gives srcR (10,20,40,60) and dstR
      // (0,0,30,40).
      final Rect srcR = new Rect(x, y, (x + width), (y + height));
      final RectF dstR = new RectF(0, 0, width, height);
      final IBitmap neww;
      ICanvas canvas;
      IPaint paint;

      // With a real transform, the output is sized to the bounding box of dstR after mapping
      // through m, with each side rounded. For example, a 0.5 scale of a 30x40 area gives a 15x20
      // bitmap.
      if (m != null && !m.isIdentity()) {
         final RectF deviceR = new RectF();
         m.mapRect(deviceR, dstR);

         final int neww2 = Math.round(deviceR.width());
         final int newh = Math.round(deviceR.height());
         neww = source.getGraphics().createBitmap(neww2, newh, source.getPixelFormat());
         if (neww == null) {
            throw new OutOfMemoryError("android was not able to create a bitmap with " + neww2 + "*"
                    + newh);
         }
         // Clears to color 0 first, so corners of the bounding box that the transformed image does
         // not cover (as in a rotation) are not left uninitialized.
         neww.eraseColor(0);
         canvas = source.getGraphics().createCanvas(neww);
         // The translation is applied before the matrix is concatenated. Drawn points are
         // therefore first transformed by m and then shifted by minus the box's left and top, so
         // the content starts at (0,0) even when m maps into negative coordinates.
         canvas.translate(-deviceR.left, -deviceR.top);
         canvas.concat(m);
         paint = source.getGraphics().createPaint();
         paint.setFilterBitmap(filter);
         // When the matrix does not keep rectangles axis-aligned, as with a rotation that is not a
         // right angle, antialiasing smooths the slanted edges.
         if (!m.rectStaysRect()) {
            paint.setAntiAlias(true);
         }
      } else {
         // Without a transform, the output has exactly the subset's size and is drawn 1:1, so no
         // paint is needed.
         neww = source.getGraphics().createBitmap(width, height, source.getPixelFormat());
         if (neww == null) {
            throw new OutOfMemoryError("android was not able to create a bitmap with " + width + "*"
                    + height);
         }
         canvas = source.getGraphics().createCanvas(neww);
         paint = null; // not needed
      }
      // The density comes from the source in both branches, as the javadoc promises.
      neww.setDensity(source.getDensity());

      // Draws the source area srcR into dstR. The canvas then applies the translate and the matrix
      // from the transform branch, if one was set.
      canvas.drawBitmap(source, srcR, dstR, paint);
      return (IBMP) neww;
   }

   /** Copies contents of src to dst */
   public static void copy(IBitmap src, IBitmap dst) {
      ByteBuffer srcBuf = src.lockData();
      try {
         ByteBuffer dstBuf = dst.lockData();
         try {
            MemoryManager.memcpy(srcBuf, 0, dstBuf, 0, Math.min(srcBuf.capacity(), dstBuf.capacity()));
         }
         finally {
            dst.unlockData();
         }
      }
      finally {
         src.unlockData();
      }
   }

   /** returns a new bitmap within the bitmap's graphic context */
   public static IBitmap copy(IBitmap src) {
      // Allocates the same width, height and format in the source's context, then fills it through
      // the byte copy above.
      IBitmap bmp2 = src.getGraphics().createBitmap(src.getWidth(), src.getHeight(), src.getPixelFormat());
      copy(src, bmp2);
      return bmp2;
   }

   /** returns a new bitmap within the given graphics context */
   public static IBitmap copy(IGraphics targetGraphics, IBitmap src) {
      // Allocates in targetGraphics, which is how bitmaps cross graphics contexts (used by
      // createBitmap and convertPixelFormat). The matching format and size make the byte copy line
      // up.
      IBitmap bmp2 = targetGraphics.createBitmap(src.getWidth(), src.getHeight(), src.getPixelFormat());
      copy(src, bmp2);
      return bmp2;
   }

   /** native byte manipulation to detect any transparent pixel */
   public static boolean containsTransparentPixels(IBitmap src) {
      // Only 32-bit formats are accepted, because the native check treats the buffer as 4-byte
      // pixels.
      if (src.getPixelFormat().getBitsPerPixel() != 32) {
         throw new IllegalArgumentException("can only detect pixels for usual prergba8888");
      }
      ByteBuffer bb = src.lockData();
      try {
         // The pixel count passed in is the buffer capacity divided by 4. For example, a
         // 20000-byte buffer is scanned as 5000 pixels. The address is valid only while the buffer
         // is locked, so the call stays inside the try.
         return nativeContainsTransparentPixelPRE8888(MemoryManager.getAddress(bb), bb.capacity() / 4);
      }
      finally {
         src.unlockData();
      }
   }

   /** perform a compatible fast clipped memory blit operation between equals bitmaps */
   public static void blit(IBitmap src, IBitmap dst, int x, int y) {
      // Blits the whole source to (x,y) in the destination. The source area is passed as left,
      // top, right, bottom, which for the full bitmap is 0, 0, width, height. Clipping against
      // either bitmap is left to the native routine.
      ByteBuffer srcBuf = src.lockData();
      try {
         ByteBuffer dstBuf = dst.lockData();
         try {
            nativeBlit8888(srcBuf, dstBuf, src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight(), x, y, 0, 0, src.getWidth(), src.getHeight());
         }
         finally {
            dst.unlockData();
         }
      }
      finally {
         src.unlockData();
      }
   }

   /** perform a compatible fast clipped memory blit operation of a source region between bitmaps */
   public static void blit(IBitmap src, Rect srcRect, IBitmap dst, int x, int y) {
      // Same as the whole-bitmap blit, but the source area comes from srcRect's left, top, right
      // and bottom. Both bitmaps are handed to the 8888 routine, so they are expected to hold
      // 4-byte pixels.
      ByteBuffer srcBuf = src.lockData();
      try {
         ByteBuffer dstBuf = dst.lockData();
         try {
            nativeBlit8888(srcBuf, dstBuf, src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight(), x, y, srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
         }
         finally {
            dst.unlockData();
         }
      }
      finally {
         src.unlockData();
      }
   }

   /**
    * Returns the ARGB 8bit integer or 0xAARRGGBB with the color at the
    * requested pixel location for 32bit pre-multiplied color values. Currently,
    * only the N32 and PM_RGBA_8888 formats are supported. Other formats are
    * throwing a NotYetImplementedException in the moment
    * 
    * @param x
    * @param y
    * @return
    */
   public static int getPixel(IBitmap src, int x, int y) {
      // Only the two 32-bit premultiplied formats are read. Any other format throws before the
      // buffer is locked.
      if (src.getPixelFormat() != PixelFormat.N32 && src.getPixelFormat() != PixelFormat.PM_RGBA_8888) {
         throw new NotYetImplementedException("cannot convert to color "+src.getPixelFormat());
      }

      int color = 0;
      ByteBuffer buffer = src.lockData();
      try {
         // getInt takes a byte index, each pixel has 4 bytes
         final int preMultColor = buffer.getInt((y * src.getWidth() + x) * 4);
   
         // Turns the premultiplied value back into a plain color by dividing the color channels by
         // alpha.
         color = SkUtils.SkUnPreMultiply__PMColorToColor(preMultColor);
      }
      finally {
         src.unlockData();
      }
      return color;
   }

   /**
    * Safe to call with null or with an already destroyed bitmap. Any Throwable from destroy is
    * logged as a warning and swallowed, so cleanup code calling this never throws.
    */
   public static void destroy(IBitmap bitmap) {
      if (bitmap == null) {
         return;
      }
      
      if (!bitmap.isDestroyed()) {
         try {
            bitmap.destroy();
         } catch (Throwable t) {
            LoggerFactory.getLogger(UtilBitmap.class).warn("failed to destroy " + bitmap, t);
         }
      }
   }

   /**
    * Converts the bitmap into the pixel format. This uses a temporary bitmap
    * with the graphics engine and therefore does not convert in-place.
    * 
    * @param src
    * @param pixelFormat
    * @return
    */
   public static IBitmap convertPixelFormat(IBitmap src, PixelFormat pixelFormat) {
      // The new bitmap is created in the source's context with the requested format. If conversion
      // fails, it is destroyed before the error is rethrown, so the caller is never left holding a
      // half-made bitmap.
      IBitmap dstBmp = src.getGraphics().createBitmap(src.getWidth(), src.getHeight(), pixelFormat);
      try {
         convertPixelFormat(src, dstBmp);
      } catch (Throwable t) {
         destroy(dstBmp);
         throw t;
      }
      return dstBmp;
   }

   public static void extractAlpha(IBitmap src, IBitmap alpha8Bitmap) {
      // Both bitmaps are locked with lockBitmap for the whole operation, and their data buffers
      // are locked inside that. The size and format checks run under those locks, and the locks
      // are released in reverse order.
      src.lockBitmap();
      try {
         alpha8Bitmap.lockBitmap();
         try {
            if (src.getWidth() != alpha8Bitmap.getWidth() || src.getHeight() != alpha8Bitmap.getHeight()) {
               throw new IllegalArgumentException("dimensions do not match");
            }
            if (alpha8Bitmap.getPixelFormat() != PixelFormat.GRAY8) {
               throw new IllegalArgumentException("dst is not GRAY8");
            }
            ByteBuffer srcBuf = src.lockData();
            try {
               ByteBuffer dstBuf = alpha8Bitmap.lockData();
               try {
                  // The length is the pixel count, not a byte count. For example, 640x480 gives
                  // 307200.
                  nExtractAlpha(srcBuf, dstBuf, src.getWidth()*src.getHeight());
               }
               finally {
                  alpha8Bitmap.unlockData();
               }
            }
            finally {
               src.unlockData();
            }
         } finally {
            alpha8Bitmap.unlockBitmap();
         }
      } finally {
         src.unlockBitmap();
      }
   }

   /**
    * Create a bitmap from the alpha channel of the src.
    */
   public static IBitmap extractAlpha(IBitmap src) {
      // The target is a GRAY8 bitmap of the same size, which is the format the filling overload
      // requires.
      IBitmap target = src.getGraphics().createBitmap(src.getWidth(), src.getHeight(), PixelFormat.GRAY8);
      extractAlpha(src, target);
      return target;
   }

   /** native byte manipulation */
   public static void convertPixelFormat(IBitmap src, IBitmap dst) {
      // yes, i think we can java by ourselves, but using a native memcpy will have far less overhead
      // compared to the JNI callback boundary introduced by insanely calling e.g. read/write/putInt/getInt for single ints.

      if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
         throw new IllegalArgumentException("dimensions do not match");
      }

      // Equal formats need no conversion, so the raw byte copy handles them. Unequal sizes have
      // already been rejected above.
      if (src.getPixelFormat() == dst.getPixelFormat()) {
         copy(src,dst);
         return;
      }
      ByteBuffer srcBuf = src.lockData();
      try {
         ByteBuffer dstBuf = dst.lockData();
         try {
            // The raw addresses are taken while both buffers are locked and are used only inside
            // these try blocks.
            long srcAddress = MemoryManager.getAddress(srcBuf);
            long dstAddress = MemoryManager.getAddress(dstBuf);

            // Supported paths are 8-bit gray to PM_RGBA_8888, and either 32-bit premultiplied
            // format to N8 or GRAY8. Other 32-bit targets are possible only when the graphics
            // engine can convert an ImageBitmap. Every other pair, including other source formats,
            // throws NotYetImplementedException.
            switch (src.getPixelFormat()) {
               case GRAY8: // fall-0
               case N8: {
                  switch (dst.getPixelFormat()) {
                     case PM_RGBA_8888:
                        nativeConvertGrayscaleTo8888(src.getWidth(), src.getHeight(), srcAddress, dstAddress);
                        break;
                     default:
                        throw new NotYetImplementedException();
                  }
                  break;
               }
               case PM_RGBA_8888: // fall-0
               case PM_BGRA_8888: {
                  switch (dst.getPixelFormat()) {
                     case N8: // fall-0
                     case GRAY8: {
                        nativeConvert8888ToGrayscale(src.getWidth(), src.getHeight(), srcAddress, dstAddress);
                        break;
                     }
                     default: {
                        // try to find out if the graphics renderer does the magic
                        if (src instanceof ImageBitmap) {
                           ImageBitmap imgBmp = (ImageBitmap) copy(SkiaGraphics.getInstance(), src); // make it a mutable bitmap
                           try {
                              if (imgBmp.convertToPixelFormat(dst.getPixelFormat())) {
                                 copy(imgBmp,dst);
                                 break;
                              }
                           } finally {
                              destroy(imgBmp);
                           }
                        }

                        throw new NotYetImplementedException();
                     }

                  }
                  break;
               }
               default: {
                  throw new NotYetImplementedException();
               }
            }
         }
         finally {
            dst.unlockData();
         }
      }
      finally {
         src.unlockData();
      }
   }

   /**
    * Failures come back as an EncErr, never as an exception. Out-of-memory errors are caught
    * first. For other throwables, Lang.matchTrace maps an IOException match to an Io error with
    * IOErr details, and anything unmatched to UnsupportedFormat.
    */
   public static Result<None,EncErr> encodeBitmap(IBitmap bitmap, OutputStream os, IGraphics.IImageFormat imageFormat, int quality) {
      try {
         bitmap.getGraphics().encodeStream(bitmap, os, imageFormat, quality);
         return Result.none();
      } catch (OutOfMemoryError mem) {
         return Result.err(new EncErr(EncErrType.OutOfMemory, mem));
      }
      catch (Throwable t) {
         return Lang.matchTrace(t,
                 Lang.unmatched(ignored -> Result.err(new EncErr(EncErrType.UnsupportedFormat, t))),
                 Lang.is(IOException.class, err -> Result.err(new EncErr(EncErrType.Io, IOErr.fromException(err))))
         );
      }
   }

   public static Result<None,EncErr> encodeBitmap(IBitmap bitmap, DataSourceTransaction transaction, Path path, IGraphics.IImageFormat imageFormat, int quality) {
      // The result is nested. DS.write supplies the output stream, and the encoding result is
      // wrapped as ok, so encoding failures travel inside it. An outer error therefore always
      // means the data source failed, and it is logged through logErr.
      Result<Result<None, EncErr>, DSErr> r = DS.write(transaction, path, (ExceptionalFunction<Result<Result<None, EncErr>, DSErr>, OutputStream, IOException>) os -> Result.ok(encodeBitmap(bitmap, os, imageFormat, quality))).logErr();
      if (r.hasErr()) {
         // Data source failures become a DataSource EncErr. Otherwise the inner encoding result is
         // returned as it is.
         return Result.err(new EncErr(EncErrType.DataSource, (Err) r.getErr()));
      }
      return r.get();
   }

   public static Result<None,EncErr> encodeBitmap(IBitmap bitmap, DataSource dataSource, Path path, IGraphics.IImageFormat imageFormat, int quality) {
      // Runs the transactional overload inside a new transaction with Default isolation. The
      // nesting works the same way: an outer error comes from the transaction, and the inner
      // result comes from encoding.
      Result<Result<None, EncErr>, DSErr> r = DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, trx -> Result.ok(encodeBitmap(bitmap, trx, path, imageFormat, quality)));
      if (r.hasErr()) {
         return Result.err(new EncErr(EncErrType.DataSource, (Err) r.getErr()));
      }
      return r.get();
   }

   /**
    * Purely decode the stream and return the bitmap (as a short hand for the
    * virtual method in IGraphics
    * 
    * @param graphics
    * @param is
    * @return
    */
   public static Result<IBitmap,DecErr> decodeBitmap(IGraphics graphics, InputStream is) {
      // Uses a fresh default ImageDecoderOptions, so any image info the decoder reports through
      // the options is discarded.
      return decodeBitmap(graphics, is, new ImageDecoderOptions());
   }

   /**
    * Errors map the same way as for encoding, except that an IOException becomes a DataSource
    * error built with DSErr.auto instead of an Io error.
    */
   public static Result<IBitmap,DecErr> decodeBitmap(IGraphics graphics, InputStream is, ImageDecoderOptions options) {
      try {
         return Result.ok(graphics.decodeStream(is, options));
      } catch (OutOfMemoryError mem) {
         return Result.err(new DecErr(DecErrType.OutOfMemory, mem));
      } catch (Throwable t) {
         return Lang.matchTrace(t,
                 Lang.unmatched(ignored -> Result.err(new DecErr(DecErrType.UnsupportedFormat, t))),
                 Lang.is(IOException.class, err -> Result.err(new DecErr(DecErrType.DataSource, DSErr.auto(err))))
         );
      }
   }

   public static Result<ImageInfo, DecErr> decodeInfo(IGraphics graphics, InputStream is) {
      try {
         // Only the image information is read, through ImageDecoder.decodeInfo. Errors are
         // classified the same way as in decodeBitmap.
         return Result.ok(ImageDecoder.decodeInfo(is));
      } catch (OutOfMemoryError mem) {
         return Result.err(new DecErr(DecErrType.OutOfMemory, mem));
      } catch (Throwable t) {
         return Lang.matchTrace(t,
                 Lang.unmatched(ignored -> Result.err(new DecErr(DecErrType.UnsupportedFormat, t))),
                 Lang.is(IOException.class, err -> Result.err(new DecErr(DecErrType.DataSource, DSErr.auto(err))))
         );
      }
   }

   /**
    * Puts the knowledge of the image dimension after rotation into the cache.
    * 
    * @param valueMap
    * @param w
    * @param h
    * @return
    */
   public static Result<DTO,DSErr> putRotatedDimensionIntoCache(DTO valueMap, int w, int h) {
      // Builds a new DTO from valueMap with the rotated dimension entry set, and stores it in the
      // VFS cache. The stored DTO, or the cache error, is returned.
      return DataSourceCache.putDTO(VFS.getCache(),DTOBuilder.define(valueMap).put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(w, h))).create());
   }

   public static Result<DTO,DSErr> putRotatedDimensionIntoCache(Id id, int w, int h) {
      // Fetches the cached DTO for the id first. A lookup error is returned as it is, and nothing
      // is written.
      return DataSourceCache.getDTO(VFS.getCache(), id).ifOk(dto -> putRotatedDimensionIntoCache(dto, w, h));
   }

   public static Result<DTO,DSErr> putImageInfoIntoCache(Id id, ImageInfo info) {
      return putImageInfoIntoCache(VFS.getCache(), id, info );
   }

   /**
    * Only merges into an existing cache entry: if getDTO fails, that error is returned and the
    * info is not stored.
    */
   public static Result<DTO,DSErr> putImageInfoIntoCache(@Nullable DataSource cache, Id id, ImageInfo info) {
      return DataSourceCache.getDTO(cache,id).ifOk(dto -> putImageInfoIntoCache(dto,info));
   }

   public static Result<DTO,DSErr> putImageInfoIntoCache(DTO valueMap, ImageInfo info) {
      return putImageInfoIntoCache(VFS.getCache(),valueMap,info);
   }
   
   /**
    * Stores the full ImageInfo together with its rotated and unrotated sizes as separate entries.
    * That way the dimension lookups below can answer without the ImageInfo entry.
    */
   public static Result<DTO,DSErr> putImageInfoIntoCache(@Nullable DataSource cache, DTO valueMap, ImageInfo info) {
      DTOBuilder b = DTOBuilder.define(valueMap);
      b.put(DTImageInfo.class, new DTImageInfo(info));
      b.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(info.getRotatedSize().getWidth(), info.getRotatedSize().getHeight())));
      b.put(DTPixelUnrotatedDimension.class, new DTPixelUnrotatedDimension(new DTPixelRotatedDimension.Dimension(info.getUnrotatedSize().getWidth(), info.getUnrotatedSize().getHeight())));

      // EXIF is added only when the info carries it, so any EXIF entry already in valueMap stays
      // when there is none.
      if (info.getExif() != null) {
         b.put(DTTypedExif.class, new DTTypedExif(new MetaTags.TypedExif(info.getExif())));
      }
      // A null cache means the merged DTO is only built and returned, with nothing stored.
      if (cache == null) {
         return Result.ok(b.create());
      }
      // Failures are logged through logErr but still returned to the caller.
      return DataSourceCache.putDTO(cache,b.create()).logErr();
   }

   public static Result<DTO,DSErr> putExifIntoCache(DTO valueMap, MetaTags.IExifRead exif) {
      // Adds or replaces only the EXIF entry and keeps the other entries of valueMap, then stores
      // the result in the VFS cache.
      DTO merged = DTOBuilder.define(valueMap)
              .put(DTTypedExif.class, new DTTypedExif(new MetaTags.TypedExif(exif)))
              .create();
      return DataSourceCache.putDTO(VFS.getCache(),merged);
   }

   public static Result<ImageInfo,DecErr> decodeInfo(DataSourcePool dataSourcePool, Id id) {
      Optional<DataSource> ds = dataSourcePool.getDataSource(id);
      // A pool with no matching data source returns ResourceNotFound without trying to read.
      if (!ds.isPresent()) {
         return Result.err(new DecErr(DecErrType.DataSource, new DSErr(DSErr.DSErrType.ResourceNotFound, "no data source for "+id)));
      }
      try {
         Result<ImageInfo, DSErr> r = DS.read(ds.get(), id, is -> Result.ok(ImageDecoder.decodeInfo(is)));
         // Caching is a side effect whose result is ignored, so a cache failure never fails the
         // decode. When the pool has no cache, the nullable cache makes putImageInfoIntoCache
         // return without storing.
         r.ifOk(info -> putImageInfoIntoCache(dataSourcePool.getCache().asNullable(), id, info));
         return r.ifErr(err -> Result.err(DecErr.fromDataSource(err)));
      } catch (Throwable t) {
         // Throwables that mapThrowable cannot classify (it returns null) are rethrown unchanged.
         // Classified ones get the id attached and are returned as errors.
         DecErr decErr = DecErr.mapThrowable(t);
         if (decErr == null) {
            throw t;
         }
         decErr.enrichErr(id);
         return Result.err(decErr);
      }
   }
   /**
    * Decodes the image and returns its bounds only. The load flags are ignored.
    * 
    * @param graphics
    * @param dataSourcePool
    * @param id
    * @return information about the image or the encountered error
    */
   @Deprecated
   public static Result<ImageInfo,DecErr> decodeInfo(IGraphics graphics, DataSourcePool dataSourcePool, Id id, BitmapLookAndFeel.LoadFlag... loadFlags) {
      // The load flags are dropped, and the pool is cast to AccessId. The call therefore works
      // only for pools that are also an AccessId, and otherwise throws ClassCastException.
      return decodeInfo(graphics, (AccessId) dataSourcePool, id, new BitmapLookAndFeel.LoadFlag[0]);
   }

   public static Result<ImageInfo,DecErr> decodeInfo(IGraphics graphics, AccessId accessId, Id id, BitmapLookAndFeel.LoadFlag... loadFlags) {
      try {
         // Reads through the AccessId and caches the decoded info under the id in the VFS cache.
         // As in the pool variant, the result of caching is ignored and unclassified throwables
         // are rethrown.
         Result<ImageInfo, DSErr> r = accessId.read(id, is -> Result.ok(ImageDecoder.decodeInfo(is)));
         r.ifOk(info -> putImageInfoIntoCache(id,info));
         return r.ifErr(err -> Result.err(DecErr.fromDataSource(err)));
      } catch (Throwable t) {
         DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   }

   public static Result<ImageInfo,DecErr> decodeInfo(IGraphics graphics, DataSource source, Id id, BitmapLookAndFeel.LoadFlag... loadFlags) {
      try {
         // Same steps as the AccessId variant, but the stream is opened on the given data source
         // through DS.read.
         Result<ImageInfo, DSErr> r = DS.read(source, id,  is -> Result.ok(ImageDecoder.decodeInfo(is)));
         r.ifOk(info -> putImageInfoIntoCache(id, info));
         return r.ifErr(err -> Result.err(DecErr.fromDataSource(err)));
      } catch (Throwable t) {
         DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   }

   public static Result<ImageInfo,DecErr> decodeInfo(IGraphics graphics, DataSourceTransaction transaction, Id id, BitmapLookAndFeel.LoadFlag... loadFlags) {
      try {
         // Same steps again, but the stream is read inside the caller's transaction.
         Result<ImageInfo, DSErr> r = DS.read(transaction, id,  is -> Result.ok(ImageDecoder.decodeInfo(is)));
         r.ifOk(info -> putImageInfoIntoCache(id, info));
         return r.ifErr(err -> Result.err(DecErr.fromDataSource(err)));
      } catch (Throwable t) {
         DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   }

   public static Result<ImageInfo,DecErr> decodeInfo(IGraphics graphics, DSHandle DSHandle, Id id, BitmapLookAndFeel.LoadFlag... loadFlags) {
      try {
         // Same steps, read through a DSHandle. The cache-based lookups below fall back to this
         // overload.
         Result<ImageInfo, DSErr> r = DS.read(DSHandle, id,  is -> Result.ok(ImageDecoder.decodeInfo(is)));
         r.ifOk(info -> putImageInfoIntoCache(id, info));
         return r.ifErr(err -> Result.err(DecErr.fromDataSource(err)));
      } catch (Throwable t) {
         DecErr err = DecErr.mapThrowable(t);
         if (err == null) {
            throw t;
         }
         err.enrichErr(id);
         return Result.err(err);
      }
   }

   public static Result<ImageInfo,DecErr> getImageInfo(IGraphics graphics, DSHandle DSHandle, Id id, DataSource cacheDB, boolean updated) {
      Result<DTO, DSErr> dtoE;
      // With updated set, the cache entry is refreshed from the handle before reading. Otherwise
      // the stored entry is read as it is.
      if (updated) {
         dtoE = DataSourceCache.updateId(cacheDB, DSHandle, id);
      } else {
         dtoE = DataSourceCache.getDTO(cacheDB, id);
      }
      // A failed plain lookup is retried once with a refresh. The retry has updated set, so a
      // second failure is returned instead of recursing further.
      if (dtoE.hasErr() ) {
         if (updated) {
            return Result.err(DecErr.fromDataSource(dtoE.getErr()));
         }
         return getImageInfo(graphics, DSHandle, id, cacheDB, true);
      } 
      Result<ImageInfo, DSErr> infoE = dtoE.get().get(DTImageInfo.class);
      if (infoE.isOk()) {
         return Result.ok(infoE.get());
      }
      // If the cached DTO has no ImageInfo, the image is decoded, and that decode also writes the
      // info into the VFS cache.
      return decodeInfo(graphics, DSHandle, id);
   }

   /**
    * @param updated whether the cache entry is refreshed from the data source before reading it
    */
   public static Result<ImageInfo,DecErr> getImageInfo(IGraphics graphics, DataSourcePool dataSources, Id id, boolean updated) {
      // Finds the data source whose id matches the id's data source id with a linear search. The
      // pool's cache is passed on, or null when the pool has none.
      for (DataSource d : dataSources.getDataSources()) {
         if (d.getId().equals(id.getDataSourceId())) {
            return getImageInfo(graphics, d, id, dataSources.getCache().isPresent() ? dataSources.getCache().get() : null, updated);
         }
      }

      // No data source with that id gives ResourceNotFound.
      return Result.err(DecErr.fromDataSource(new DSErr(DSErr.DSErrType.ResourceNotFound, "Unknwon datasource-id: " + id.getDataSourceId())));
   }

   public Result<ImageInfo,DecErr> getImageInfo(IGraphics graphics, DSHandle DSHandle, Id id) {
      // Uses the VFS cache, with no refresh unless the plain lookup fails.
      return getImageInfo(graphics, DSHandle, id, VFS.getCache(),false);
   }

   @Nullable
   public static Dimension getRotatedDimension(DTO map) {
      // Sources are checked in priority order: the stored rotated dimension, then the EXIF width
      // and height when both are present, then the ImageInfo rotated size. Null is returned when
      // none is stored. Unlike the Result-returning overload, zero sizes are accepted here.
      DTPixelRotatedDimension.Dimension bounds = map.get(DTPixelRotatedDimension.class,null);
      if (bounds != null) {
         return new Dimension(bounds.getWidth(), bounds.getHeight());
      }
      MetaTags.TypedExif exif = map.get(DTTypedExif.class,null);
      if (exif != null) {
         Integer imageWidth = exif.getImageWidth();
         Integer imageLength = exif.getImageHeight();
         if (imageWidth != null && imageLength != null) {
            return new Dimension(imageWidth, imageLength);
         }
      }

      ImageInfo info = map.get(DTImageInfo.class,null);
      if (info != null) {
         return info.getRotatedSize();
      }
      return null;
   }

   /**
    * Only returns the width and height it self as horizontalSize and
    * verticalSize.
    * 
    * @param graphics
    * @param DSHandle
    * @param id
    * @return
    */
   public static Result<Dimension,DecErr> getRotatedDimension(IGraphics graphics, DSHandle DSHandle, Id id, DataSource cacheDB, boolean updated) {
      Result<DTO, DSErr> dtoE;
      // Loads or refreshes the cache entry in the same way as getImageInfo, including the single
      // retry with a refresh.
      if (updated) {
         dtoE = DataSourceCache.updateId(cacheDB, DSHandle, id);
      } else {
         dtoE = DataSourceCache.getDTO(cacheDB, id);
      }

      if (dtoE.hasErr()) {
         if (updated) {
            return Result.err(DecErr.fromDataSource(dtoE.getErr()));
         }
         return getRotatedDimension(graphics, DSHandle, id, cacheDB, true);
      }

      Result<DTPixelRotatedDimension.Dimension, DSErr> rotDimE = dtoE.get().get(DTPixelRotatedDimension.class);
      // Each cached source is used only when both sides are positive or non-zero. For example, a
      // stored 0x0 rotated dimension falls through to EXIF, and then to ImageInfo.
      if (rotDimE.isOk() && rotDimE.get().getWidth() > 0 && rotDimE.get().getHeight() > 0) {
         return Result.ok(new Dimension(rotDimE.get().getWidth(), rotDimE.get().getHeight()));
      }

      Result<MetaTags.TypedExif, DSErr> exifE = dtoE.get().get(DTTypedExif.class);
      if (exifE.isOk()) {
         Integer imageWidth = exifE.get().getImageWidth();
         Integer imageLength = exifE.get().getImageHeight();
         if (imageWidth != null && imageLength != null && imageWidth != 0 && imageLength != 0) {
            return Result.ok(new Dimension(imageWidth, imageLength));
         }
      }

      Result<ImageInfo, DSErr> imgInfoE = dtoE.get().get(DTImageInfo.class);
      if (imgInfoE.isOk() && imgInfoE.get().getRotatedSize().getWidth() > 0 && imgInfoE.get().getRotatedSize().getHeight() > 0) {
         return Result.ok(imgInfoE.get().getRotatedSize());
      }
      // The last resort is decoding the image info, which also caches it. Only its rotated size is
      // returned.
      return decodeInfo(graphics, DSHandle, id).ifOk(info -> Result.ok(info.getRotatedSize()));
   }

   public Result<Dimension, DecErr> getRotatedDimension(IGraphics graphics, DSHandle DSHandle, Id id) {
      return getRotatedDimension(graphics, DSHandle, id, VFS.getCache(), false);
   }

   /**
    * Decodes a bitmap from a resource in the data source pool. This also
    * updates the (persistent) id=>dto map with newly read attributes.
    * 
    * @param graphics
    * @param dataSources
    * @param id
    * @param scale
    * @return an error if not found or loadable
    */
   public static Result<IBitmap, DecErr> decodeBitmap(IGraphics graphics, DataSourcePool dataSources, Id id, Scale scale) {
      // The data source is picked by the id's data source id, and a missing one gives
      // ResourceNotFound.
      Optional<DataSource> ds = dataSources.getDataSource(id.getDataSourceId());
      if (!ds.isPresent()) {
         return Result.err(DecErr.fromDataSource(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such DataSource: " + id.getDataSourceId())));
      }
      // Inside the read, the decoder fills options with the image info, which is cached when
      // present. Any Throwable from decoding becomes a DSErr through DSErr.auto, so decode
      // failures show up as data source errors after the final mapping.
      return DS.read(ds.get(), id, (ExceptionalFunction<Result<IBitmap, DSErr>, InputStream, IOException>) is -> {
         try {
            ImageDecoderOptions options = new ImageDecoderOptions();
            options.setScale(scale);
            IBitmap ibmp = graphics.decodeStream(is, options);
            if (options.getOutImageInfo() != null) {
               putImageInfoIntoCache(id, options.getOutImageInfo());
            }
            return Result.ok(ibmp);
         } catch (Throwable err) {
            return Result.err(DSErr.auto(err));
         }
      }).ifErr(r -> Result.err(DecErr.fromDataSource(r)));
   }

   public static Result<IBitmap, DecErr> decodeBitmap(IGraphics graphics, AccessId accessId, Id id, Scale scale) {
      try {
         // The options object is created before the read, so the lambda can read the image info
         // the decoder stored in it and cache it under the id.
         ImageDecoderOptions options = new ImageDecoderOptions();
         options.setScale(scale);
         return accessId.read(id, is -> {
            IBitmap bmp = graphics.decodeStream(is, options);
            if (options.getOutImageInfo() != null) {
               putImageInfoIntoCache(id, options.getOutImageInfo());
            }
            return Result.ok(bmp);
         }).ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      }
      catch (DecodingException t) {
         return Result.err(DecErr.mapThrowable(t));
      }
   }

   public static Result<IBitmap, DecErr> decodeBitmap(IGraphics graphics, DataSource source, Id id, Scale scale) {
      try {
         ImageDecoderOptions options = new ImageDecoderOptions();
         options.setScale(scale);
         // Same steps as the AccessId variant, reading from the given data source.
         return DS.read(source, id, is -> {
            IBitmap bmp = graphics.decodeStream(is, options);
            if (options.getOutImageInfo() != null) {
               putImageInfoIntoCache(id, options.getOutImageInfo());
            }
            return Result.ok(bmp);
         }).ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (DecodingException t) {
         return Result.err(DecErr.mapThrowable(t));
      }
   }

   public static Result<IBitmap, DecErr> decodeBitmap(IGraphics graphics, DataSourceTransaction transaction, Id id, Scale scale) {
      try {
         ImageDecoderOptions options = new ImageDecoderOptions();
         options.setScale(scale);
         // Same steps again, reading inside the caller's transaction.
         return DS.read(transaction, id, is -> {
            IBitmap bmp = graphics.decodeStream(is, options);
            if (options.getOutImageInfo() != null) {
               putImageInfoIntoCache(id, options.getOutImageInfo());
            }
            return Result.ok(bmp);
         }).ifErr(r -> Result.err(DecErr.fromDataSource(r)));
      } catch (DecodingException t) {
         return Result.err(DecErr.mapThrowable(t));
      }
   }

   /**
    * Draws the bitmap into the requested position with the given scaling and
    * clipping.
    * 
    * @param bitmap
    *           the source bitmap to scale
    * @param bitmapGravity
    *           The gravity of the bitmap to start from
    * @param scalingAndClipping
    *           The strategy to apply the scaling and clipping:
    * @param target
    *           The bitmap to store the resulting operation into
    * @param targetGravity
    *           The gravity of the target to look at the bitmap from
    * @param paint
    */
   public static void scaleBitmap(IBitmap bitmap, EnumSet<Gravity> bitmapGravity,
                                  Scale scalingAndClipping, IBitmap target, EnumSet<Gravity> targetGravity, IPaint paint) {
      // The canvas draws straight into target. Scale works out both the matrix and the clip
      // rectangle from the two dimensions and gravities.
      ICanvas canvas = target.getGraphics().createCanvas(target);

      Scale.MatrixAndRect applicationMatrix = scalingAndClipping.applicationMatrix(
              target.getGraphics(), bitmap.getDimension(), bitmapGravity, target.getDimension(),
              targetGravity);

      // The clip is set before the matrix is concatenated. It is therefore given in target pixel
      // coordinates and is not moved by the scaling.
      canvas.clipRect(applicationMatrix.rect);

      canvas.concat(applicationMatrix.matrix);
      canvas.drawBitmap(bitmap, 0, 0, paint);
   }

   /**
    * Creates a new bitmap with the requested dimension and draws the bitmap
    * into it with the given scaling. The proportion will be kept. To achieve a
    * specific non-proportional result, use
    * {@link #scaleBitmap(IBitmap, EnumSet, Scale, IBitmap, EnumSet, IPaint)}
    * 
    * @param bitmap
    * @param bitmapGravity
    * @param scale
    * @return
    */
   public static IBitmap scaleBitmapProportionally(IBitmap bitmap, EnumSet<Gravity> bitmapGravity, Scale scale) {
      // The target size is the scale's X and Y truncated to int, so 99.9 becomes 99. The bitmap is
      // then centered in it on both axes.
      IBitmap targetBitmap = bitmap.getGraphics().createBitmap((int) scale.getX(), (int) scale.getY());
      IPaint paint = bitmap.getGraphics().createPaint();
      scaleBitmap(bitmap, bitmapGravity, scale, targetBitmap,
              EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL), paint);
      return targetBitmap;
   }

   public static Dimension getRotatedSize(IBitmap bitmap, int degrees) {
      final int targetWidth;
      final int targetHeight;
      // Only right angles are allowed, and 90 or 270 swap the sides. For example, 640x480 at 90
      // gives 480x640. Any other value, including -90 or 360, throws.
      switch (degrees) { // if 90 or 270, swap
         case 0:
            targetWidth = bitmap.getWidth();
            targetHeight = bitmap.getHeight();
            break;
         case 90:
            targetWidth = bitmap.getHeight();
            targetHeight = bitmap.getWidth();
            break;
         case 180:
            targetWidth = bitmap.getWidth();
            targetHeight = bitmap.getHeight();
            break;
         case 270:
            targetWidth = bitmap.getHeight();
            targetHeight = bitmap.getWidth();
            break;
         default:
            throw new IllegalArgumentException("can only use right angles");
      }
      return new Dimension(targetWidth, targetHeight);
   }

   /**
    * Rotates the bitmap in mathematical order.
    * 
    * @param bitmap
    * @param targetBitmap
    * @param degrees
    * @throws IllegalArgumentException
    *            if the targetBitmap dimension is not the same as
    *            {@link #getRotatedSize(IBitmap, int)}
    */
   public static void rotateBitmap(IBitmap bitmap, IBitmap targetBitmap, int degrees)
           throws IllegalArgumentException {
      // we use the opposite direction of rotation
      degrees = (360 - degrees) % 360;

      // 90 and 270 give the same size, so checking with the converted angle matches the size
      // computed from the caller's angle.
      Dimension st = getRotatedSize(bitmap, degrees);
      if (targetBitmap.getWidth() != st.getWidth() || targetBitmap.getHeight() != st.getHeight()) {
         throw new IllegalArgumentException("dest-bitmap has wrong dimensions");
      }

      IPaint p = targetBitmap.getGraphics().createPaint();
      // Filtering smooths the pixels when they are resampled during the rotated draw.
      p.setFilterBitmap(true);
      ICanvas c = targetBitmap.getGraphics().createCanvas(targetBitmap);
      // Rotating about the origin moves the image out of the visible area, so the translation
      // shifts it back into the target first. At 90 it shifts by the source height, which is the
      // target width; at 180 by the full size; at 270 by the source width, which is the target
      // height.
      switch (degrees) {
         case 0:
            break;
         case 90:
            c.translate(bitmap.getHeight(), 0);
            break;
         case 180:
            c.translate(bitmap.getWidth(), bitmap.getHeight());
            break;
         case 270:
            c.translate(0, bitmap.getWidth());
            break;
      }
      c.rotate(degrees);
      c.drawBitmap(bitmap, 0, 0, p);
   }

   /**
    * Rotates the bitmap in mathematical order.
    * 
    * @param bitmap
    * @param degrees
    */
   public static IBitmap rotateBitmap(IBitmap bitmap, int degrees) {
      Dimension st = getRotatedSize(bitmap, degrees);
      // The target is allocated at the rotated size in the source's context, with the graphics'
      // default format, and is then filled by the overload above.
      IBitmap targetBitmap = bitmap.getGraphics().createBitmap(st.getWidth(), st.getHeight());
      rotateBitmap(bitmap, targetBitmap, degrees);
      return targetBitmap;
   }

   /**
    * Calculates the average R, G, B and alpha colors and stores it in the given array in this order.
    * This method kind of requires that the surface is in PM_RGBA_8888 format.
    * @param src
    * @param destRect
    * @param averages
    */
   public static void getAveragePixelValues(IBitmap src, @Nullable Rect destRect, int[] averages) {
      // Only the two 32-bit premultiplied layouts are read by the native averaging, and other
      // formats throw.
      if (src.getPixelFormat() != PixelFormat.PM_BGRA_8888 && src.getPixelFormat() != PixelFormat.PM_RGBA_8888) {
         throw new NotYetImplementedException("cannot do that");
      }
      // A null rectangle means the whole bitmap, from (0,0) to (width,height).
      if (destRect == null ) {
         destRect = new Rect(0,0,src.getWidth(), src.getHeight());
      }
      ByteBuffer srcBuf = src.lockData();
      try {
         // The rectangle is passed as left, top, right, bottom, and the results are written into
         // averages. The buffer stays locked for the whole native call.
         n_getAveragePixelValues(srcBuf, src.getWidth(),src.getHeight(),destRect.left,destRect.top,destRect.right,destRect.bottom,averages);
      }
      finally {
         src.unlockData();
      }
   }


   protected static void n_getAveragePixelValues(ByteBuffer rgba32Buf, int srcWidth, int srcHeight, int destLeft, int destTop, int destRight, int destBottom, int[] averages) { Native.getAveragePixelValues(rgba32Buf, srcWidth, srcHeight, destLeft, destTop, destRight, destBottom, averages); }

   /**
    * The source area arguments are left, top, right, bottom. The blit helpers pass either 0, 0,
    * width, height or the edges of srcRect.
    */
   private static void nativeBlit8888(ByteBuffer src, ByteBuffer dst, int widthSrc, int heightSrc, int widthDst, int heightDst, int dx, int dy, int sr, int st, int srcWidth, int srcHeight) { Native.blit8888(src, dst, widthSrc, heightSrc, widthDst, heightDst, dx, dy, sr, st, srcWidth, srcHeight); }

   /**
    * Takes a raw address and a length counted in 4-byte pixels, not bytes, as computed in
    * containsTransparentPixels.
    */
   private static boolean nativeContainsTransparentPixelPRE8888(long src, long srcLen) { return Native.containsTransparentPixelPRE8888(src, srcLen); }

   /**
    * Width and height describe both buffers, because convertPixelFormat only calls it after
    * checking that the sizes match.
    */
   private static void nativeConvertGrayscaleTo8888(int width, int height, long src, long dst) { Native.convertGrayscaleTo8888(width, height, src, dst); }

   private static void nativeConvert8888ToGrayscale(int width, int height, long src, long dst) { Native.convert8888ToGrayscale(width, height, src, dst); }

   /**
    * The length is the pixel count from width times height, as extractAlpha computes it.
    */
   protected static void nExtractAlpha(ByteBuffer src, ByteBuffer dst, long len) { Native.extractAlpha(src, dst, len); }
}
