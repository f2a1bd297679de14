package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import java.lang.reflect.Method;
import java.util.Arrays;

import std.ThreadSafe;

/**
 * The usual look and feels: upright at full size, or upright and fitted into a box.
 */
public final class BitmapLookAndFeelFactory {
   private BitmapLookAndFeelFactory() {
   }

   /** Upright (by EXIF orientation), at full size. */
   public static BitmapLookAndFeel<RotateOptions> rotate(IGraphics graphics) {
      return new BitmapLookAndFeel<>(graphics, new RotateOptions(), new ScaleRasterizer<>());
   }

   /** Upright and scaled proportionally so it fits into width x height. */
   public static BitmapLookAndFeel<FitInsideOptions> fitInside(IGraphics graphics, int width, int height) {
      return new BitmapLookAndFeel<>(graphics, new FitInsideOptions(width, height), new ScaleRasterizer<>());
   }

   /** Options with the common getters; toString lists all getter values by name. */
   public abstract static class AbsLookAndFeelOptions implements BitmapLookAndFeel.LookAndFeelOptions {
      @Override
      public int getVersion() {
         return 1;
      }

      @Override
      public boolean isPreferPreRotate() {
         return true;
      }

      @Override
      public boolean isPreferQuality() {
         return false;
      }

      static int compareNames(Method m1, Method m2) {
         return m1.getName().compareTo(m2.getName());
      }

      @Override
      @SuppressWarnings("unchecked")
      public String toString() {
         Method[] methods = getClass().getMethods();
         Arrays.sort(methods, AbsLookAndFeelOptionsComparator.getInstance());
         StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
         boolean first = true;
         for (Method m : methods) {
            if (m.getParameterTypes().length > 0 || m.getDeclaringClass() == Object.class
                  || (!m.getName().startsWith("get") && !m.getName().startsWith("is"))) {
               continue;
            }
            try {
               Object v = m.invoke(this);
               sb.append(first ? "" : ", ").append(m.getName()).append('=').append(v);
               first = false;
            } catch (ReflectiveOperationException e) {
               // not readable, left out
            }
         }
         return sb.append(']').toString();
      }
   }

   /** Full size, upright. */
   public static final class RotateOptions extends AbsLookAndFeelOptions implements ThreadSafe {
      @Override
      public Scale getScale() {
         return Scale.none();
      }
   }

   /** Fitted into a box, upright. */
   public static final class FitInsideOptions extends AbsLookAndFeelOptions implements ThreadSafe {
      private final int mWidth;
      private final int mHeight;

      FitInsideOptions(int width, int height) {
         mWidth = width;
         mHeight = height;
      }

      public int getWidth() {
         return mWidth;
      }

      public int getHeight() {
         return mHeight;
      }

      @Override
      public Scale getScale() {
         return Scale.scaleToFitInside(mWidth, mHeight);
      }
   }

   /**
    * Scales the decoded bitmap to the options' scale of its size; hands back the decoded bitmap
    * when it has that size already, otherwise destroys it.
    */
   static final class ScaleRasterizer<E extends BitmapLookAndFeel.LookAndFeelOptions>
         implements BitmapLookAndFeel.BitmapRasterizer<E>, ThreadSafe {
      @Override
      public IBitmap createBitmap(E options, IBitmap decoded) {
         Dimension target = options.getScale().apply(decoded.getDimension());
         if (target.equals(decoded.getDimension())) {
            return decoded;
         }
         IBitmap scaled = UtilBitmap.createBitmap(decoded, target.getWidth(), target.getHeight(), true);
         decoded.destroy();
         return scaled;
      }
   }
}
