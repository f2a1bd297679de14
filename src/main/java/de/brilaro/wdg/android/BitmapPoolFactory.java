package de.brilaro.wdg.android;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.LoggerFactory;

/**
 * Reuses the Android bitmaps of destroyed AndroidBitmaps for new ones of the same size and
 * config. Only bitmaps the pool made itself are taken back; pooling can be switched off.
 */
public final class BitmapPoolFactory {
   private static volatile boolean sPooling = true;
   private static final AbsAndroidPool sDefault = new SizedPool(32L * 1024 * 1024);

   private BitmapPoolFactory() {
   }

   /** From now on destroyed bitmaps are left to the garbage collector, and the pool is emptied. */
   public static void disablePooling() {
      sPooling = false;
      sDefault.clear();
   }

   public static AbsAndroidPool getDefaultPool() {
      return sDefault;
   }

   /** A pool of Android bitmaps. */
   public abstract static class AbsAndroidPool {
      private volatile boolean mDebug;

      public void setDebug(boolean debug) {
         mDebug = debug;
      }

      public boolean isDebug() {
         return mDebug;
      }

      /** A cleared, mutable bitmap of the size and config. */
      public abstract Bitmap obtain(int width, int height, Bitmap.Config config);

      /** Hands back a bitmap no one uses anymore. */
      public abstract void release(Bitmap bitmap);

      /** Drops all pooled bitmaps. */
      public abstract void clear();
   }

   private static final class SizedPool extends AbsAndroidPool {
      private final long mMaxBytes;
      private final List<Bitmap> mFree = new ArrayList<>();
      private final Map<Bitmap, Boolean> mOwn = Collections.synchronizedMap(new WeakHashMap<>());
      private long mBytes;

      SizedPool(long maxBytes) {
         mMaxBytes = maxBytes;
      }

      @Override
      public Bitmap obtain(int width, int height, Bitmap.Config config) {
         if (sPooling) {
            synchronized (this) {
               for (Iterator<Bitmap> it = mFree.iterator(); it.hasNext(); ) {
                  Bitmap b = it.next();
                  if (b.getWidth() == width && b.getHeight() == height && b.getConfig() == config) {
                     it.remove();
                     mBytes -= b.getAllocationByteCount();
                     b.eraseColor(0);
                     if (isDebug()) {
                        LoggerFactory.getLogger(getClass()).debug("reused {}x{} {}", width, height, config);
                     }
                     return b;
                  }
               }
            }
         }
         Bitmap b = Bitmap.createBitmap(width, height, config);
         mOwn.put(b, Boolean.TRUE);
         return b;
      }

      @Override
      public void release(Bitmap bitmap) {
         if (bitmap == null || !sPooling || !mOwn.containsKey(bitmap) || bitmap.isRecycled()) {
            return;
         }
         synchronized (this) {
            long size = bitmap.getAllocationByteCount();
            while (!mFree.isEmpty() && mBytes + size > mMaxBytes) {
               Bitmap old = mFree.remove(0);
               mBytes -= old.getAllocationByteCount();
            }
            if (size <= mMaxBytes) {
               mFree.add(bitmap);
               mBytes += size;
            }
         }
      }

      @Override
      public synchronized void clear() {
         mFree.clear();
         mBytes = 0;
      }
   }
}
