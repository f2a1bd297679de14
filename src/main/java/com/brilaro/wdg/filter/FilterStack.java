package com.brilaro.wdg.filter;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IDestroyable;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.UtilBitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.datasource.AccessId;
import std.datasource.DTO;
import std.datasource.DataSourcePool;

/**
 * Runs a list of filter settings, one filter after the other, on a bitmap made from one
 * original. The filters made stay until destroy.
 */
public final class FilterStack {
   @Nullable
   private final DTO mSource;
   @Nullable
   private final AccessId mAccess;
   @Nullable
   private final Dimension mOriginSize;
   private final List<ImageFilter<?>> mFilters = new ArrayList<>();

   private FilterStack(@Nullable Dimension originSize, @Nullable DTO source, @Nullable AccessId access) {
      mOriginSize = originSize;
      mSource = source;
      mAccess = access;
   }

   /** A stack for bitmaps of the original described by root, readable through pool. */
   public static FilterStack createWithOrigin(DataSourcePool pool, DTO root) {
      return new FilterStack(UtilBitmap.getRotatedDimension(root), root, pool);
   }

   /** A stack whose original is the bitmap itself. */
   public static FilterStack create() {
      return new FilterStack(null, null, null);
   }

   /** Runs the enabled settings in order on bitmap. */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public void run(List<? extends FilterSettings> settings, IBitmap bitmap) {
      Dimension origin = mOriginSize != null ? mOriginSize : bitmap.getDimension();
      for (FilterSettings s : settings) {
         Boolean enabled = s.enabled().get();
         if (enabled != null && !enabled) {
            continue;
         }
         ImageFilter filter = ImageFilterFactory.getFilter(s.filterId().get());
         mFilters.add(filter);
         // a filter for the other 32 bit byte order runs on the bytes with red and blue swapped
         boolean swap = !filter.getSupportedFormats().contains(bitmap.getPixelFormat())
               && filter.getSupportedFormats().contains(otherOrder(bitmap.getPixelFormat()));
         if (!swap && !filter.getSupportedFormats().contains(bitmap.getPixelFormat())) {
            throw new IllegalArgumentException(filter.getId() + " does not support " + bitmap.getPixelFormat());
         }
         FilterContext ctx = new FilterContext(s, origin, mSource, mAccess);
         if (swap) {
            swapRedBlue(bitmap);
         }
         try {
            if (filter instanceof ImageFilterStateful) {
               ImageFilterStateful stateful = (ImageFilterStateful) filter;
               stateful.prepare(ctx, bitmap);
               try {
                  stateful.run(ctx, bitmap);
               } finally {
                  stateful.unprepare();
               }
            } else {
               filter.run(ctx, bitmap);
            }
         } finally {
            if (swap) {
               swapRedBlue(bitmap);
            }
         }
      }
   }

   @Nullable
   private static PixelFormat otherOrder(PixelFormat f) {
      switch (f) {
         case PM_RGBA_8888:
         case N32:
            return PixelFormat.PM_BGRA_8888;
         case PM_BGRA_8888:
            return PixelFormat.PM_RGBA_8888;
         default:
            return null;
      }
   }

   private static void swapRedBlue(IBitmap bitmap) {
      ByteBuffer b = bitmap.lockData();
      try {
         for (int i = 0; i + 3 < b.capacity(); i += 4) {
            byte r = b.get(i);
            b.put(i, b.get(i + 2));
            b.put(i + 2, r);
         }
      } finally {
         bitmap.unlockData();
      }
   }

   /** Destroys the filters that hold resources. */
   public void destroy() {
      for (ImageFilter<?> f : mFilters) {
         if (f instanceof IDestroyable) {
            ((IDestroyable) f).destroy();
         }
      }
      mFilters.clear();
   }
}
