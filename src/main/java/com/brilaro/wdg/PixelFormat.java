package com.brilaro.wdg;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Memory layouts of bitmap pixels. PM_ means premultiplied alpha. N32 is the platform's native
 * 32 bit order and N8 its native 8 bit (gray) format.
 */
public enum PixelFormat {
   PM_RGBA_8888(1, 32),
   PM_BGRA_8888(2, 32),
   N32(3, 32),
   GRAY8(4, 8),
   N8(5, 8),
   RGB_565(6, 16);

   /** The 32 bit premultiplied formats in both byte orders. */
   public static final Set<PixelFormat> DEFAULT_BI_ENDIAN = Collections.unmodifiableSet(EnumSet.of(PM_RGBA_8888, PM_BGRA_8888));

   private final int mId;
   private final int mBitsPerPixel;

   PixelFormat(int id, int bitsPerPixel) {
      mId = id;
      mBitsPerPixel = bitsPerPixel;
   }

   public int getId() {
      return mId;
   }

   public int getBitsPerPixel() {
      return mBitsPerPixel;
   }

}
