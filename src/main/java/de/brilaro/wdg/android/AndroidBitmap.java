package de.brilaro.wdg.android;

import android.graphics.Bitmap;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.internal.Native;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An IBitmap over an android.graphics.Bitmap. ARGB_8888 bitmaps have the format PM_RGBA_8888,
 * ALPHA_8 bitmaps GRAY8. lockData copies the pixels into a direct buffer in native byte order;
 * the last unlockData writes them back.
 */
public class AndroidBitmap implements IBitmap {
   private final IGraphics mGraphics;
   private PixelFormat mFormat;
   private Bitmap mBitmap;
   private boolean mDestroyed;
   private final ReentrantLock mLock = new ReentrantLock();
   private ByteBuffer mData;
   private int mDataLocks;

   protected AndroidBitmap(IGraphics graphics, Bitmap bitmap, PixelFormat format) {
      mGraphics = graphics;
      mBitmap = bitmap;
      mFormat = format;
   }

   /** Wraps the bitmap without copying; ARGB_8888 and ALPHA_8 are taken as they are. */
   public static AndroidBitmap wrap(Bitmap bitmap) {
      return AndroidGraphics.getInstance().wrapBitmap(bitmap);
   }

   /** A new mutable, cleared ARGB_8888 bitmap. */
   public static AndroidBitmap create(int width, int height) {
      return AndroidGraphics.getInstance().createBitmap(width, height);
   }

   /** The bitmap itself if it is an AndroidBitmap of the Android graphics, otherwise a copy there. */
   public static AndroidBitmap createAndroidBitmap(IBitmap bitmap) {
      if (bitmap instanceof AndroidBitmap && bitmap.getGraphics() == AndroidGraphics.getInstance()) {
         return (AndroidBitmap) bitmap;
      }
      AndroidBitmap copy = AndroidGraphics.getInstance().createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixelFormat());
      ByteBuffer src = bitmap.lockData();
      try {
         ByteBuffer dst = copy.lockData();
         try {
            ByteBuffer s = src.duplicate();
            ((Buffer) s).clear();
            ((Buffer) s).limit(Math.min(s.capacity(), dst.capacity()));
            dst.put(s);
         } finally {
            copy.unlockData();
         }
      } finally {
         bitmap.unlockData();
      }
      return copy;
   }

   static PixelFormat formatOf(Bitmap.Config config) {
      if (config == Bitmap.Config.ALPHA_8) {
         return PixelFormat.GRAY8;
      }
      if (config == Bitmap.Config.RGB_565) {
         return PixelFormat.RGB_565;
      }
      return Native.isRedFirst() ? PixelFormat.PM_RGBA_8888 : PixelFormat.PM_BGRA_8888;
   }

   /** The wrapped Android bitmap. */
   public Bitmap unwrap() {
      checkDestroyed();
      return mBitmap;
   }

   /** The wrapped Android bitmap (as {@link #unwrap()}). */
   public Bitmap getDelegate() {
      return unwrap();
   }

   @Override
   public void checkDestroyed() {
      if (mDestroyed) {
         throw new IllegalStateException("bitmap already destroyed");
      }
   }

   @Override
   public void destroy() {
      if (mDestroyed) {
         return;
      }
      mDestroyed = true;
      BitmapPoolFactory.getDefaultPool().release(mBitmap);
      mBitmap = null;
   }

   @Override
   public boolean isDestroyed() {
      return mDestroyed;
   }

   @Override
   public void eraseColor(int color) {
      unwrap().eraseColor(color);
   }

   @Override
   public long getAllocationByteCount() {
      return unwrap().getAllocationByteCount();
   }

   @Override
   public long getByteCount() {
      return (long) getWidth() * getHeight() * mFormat.getBitsPerPixel() / 8;
   }

   @Override
   public int getDensity() {
      return unwrap().getDensity();
   }

   @Override
   public void setDensity(int density) {
      unwrap().setDensity(density);
   }

   @Override
   public Dimension getDimension() {
      return new Dimension(getWidth(), getHeight());
   }

   @Override
   public IGraphics getGraphics() {
      return mGraphics;
   }

   @Override
   public int getHeight() {
      return unwrap().getHeight();
   }

   @Override
   public int getWidth() {
      return unwrap().getWidth();
   }

   @Override
   public int getPixel(int x, int y) {
      return unwrap().getPixel(x, y);
   }

   @Override
   public PixelFormat getPixelFormat() {
      return mFormat;
   }

   /** Declares the stored bytes to be in another layout of the same size. */
   protected void setPixelFormat(PixelFormat format) {
      mFormat = format;
   }

   @Override
   public void lockBitmap() {
      mLock.lock();
   }

   @Override
   public void unlockBitmap() {
      mLock.unlock();
   }

   @Override
   public synchronized ByteBuffer lockData() {
      Bitmap b = unwrap();
      if (mDataLocks++ == 0) {
         mData = ByteBuffer.allocateDirect(b.getRowBytes() * b.getHeight()).order(ByteOrder.nativeOrder());
         b.copyPixelsToBuffer(mData);
         ((Buffer) mData).clear();
      }
      return mData;
   }

   @Override
   public synchronized void unlockData() {
      if (mDataLocks == 0) {
         throw new IllegalStateException("data not locked");
      }
      if (--mDataLocks == 0) {
         if (mBitmap != null && mBitmap.isMutable()) {
            ((Buffer) mData).clear();
            mBitmap.copyPixelsFromBuffer(mData);
         }
         mData = null;
      }
   }

   @Override
   public String toString() {
      return "AndroidBitmap[" + (mDestroyed ? "destroyed" : getWidth() + "x" + getHeight() + " " + mFormat) + "]";
   }
}
