package de.brilaro.wdg.android;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.brilaro.wdg.IXfermode;

/**
 * An IXfermode over android.graphics.PorterDuffXfermode.
 */
public class AndroidXfermode implements IXfermode {
   private final Mode mMode;
   private final PorterDuffXfermode mXfermode;
   private boolean mDestroyed;

   AndroidXfermode(Mode mode) {
      mMode = mode;
      mXfermode = new PorterDuffXfermode(porterDuff(mode));
   }

   static PorterDuff.Mode porterDuff(Mode mode) {
      return PorterDuff.Mode.valueOf(mode.name());
   }

   public PorterDuffXfermode getDelegate() {
      return mXfermode;
   }

   @Override
   public Mode getMode() {
      return mMode;
   }

   @Override
   public void destroy() {
      mDestroyed = true;
   }

   @Override
   public boolean isDestroyed() {
      return mDestroyed;
   }
}
