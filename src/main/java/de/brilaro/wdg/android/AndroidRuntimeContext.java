package de.brilaro.wdg.android;

import android.content.Context;
import android.util.DisplayMetrics;

import com.brilaro.wdg.RuntimeContext;

import java.util.Collections;
import java.util.List;

/**
 * The runtime context on Android: the default display's metrics once init was called.
 */
public class AndroidRuntimeContext extends RuntimeContext {
   private volatile List<Screen> mScreens;

   public AndroidRuntimeContext() {
   }

   /** Reads the display metrics of the context. */
   public void init(Context context) {
      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      mScreens = Collections.singletonList(new Screen(dm.density));
   }

   @Override
   public List<Screen> getScreens() {
      List<Screen> s = mScreens;
      if (s == null) {
         DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
         s = Collections.singletonList(new Screen(dm.density));
      }
      return s;
   }
}
