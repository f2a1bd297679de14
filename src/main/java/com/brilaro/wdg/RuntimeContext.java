package com.brilaro.wdg;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * What the graphics library knows about the platform it runs on: screens and a cache directory.
 * On Android the instance is de.brilaro.wdg.android.AndroidRuntimeContext.
 */
public abstract class RuntimeContext {
   private static final String ANDROID_CONTEXT = "de.brilaro.wdg.android.AndroidRuntimeContext";
   private static volatile RuntimeContext sInstance;

   private File mCacheDirectory = new File(System.getProperty("java.io.tmpdir"));

   /** A display with its pixel density. */
   public static class Screen {
      private final float mDensity;

      /** @param density pixels per dip (1 = 160 dpi) */
      public Screen(float density) {
         mDensity = density;
      }

      /** Device pixels of a length in dip, rounded. */
      public int dipToPix(float dip) {
         return Math.round(dip * mDensity);
      }
   }

   public static RuntimeContext getInstance() {
      RuntimeContext rt = sInstance;
      if (rt == null) {
         synchronized (RuntimeContext.class) {
            if (sInstance == null) {
               sInstance = create();
            }
            rt = sInstance;
         }
      }
      return rt;
   }

   private static RuntimeContext create() {
      try {
         Class.forName("android.app.Application");
         return (RuntimeContext) Class.forName(ANDROID_CONTEXT).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | LinkageError e) {
         return new RuntimeContext() {
            @Override
            public List<Screen> getScreens() {
               return Collections.singletonList(new Screen(1f));
            }
         };
      }
   }

   public abstract List<Screen> getScreens();

   public File getCacheDirectory() {
      return mCacheDirectory;
   }

   public void setCacheDirectory(File dir) {
      mCacheDirectory = dir;
   }
}
