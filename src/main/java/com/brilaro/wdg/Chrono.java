package com.brilaro.wdg;

import android.os.SystemClock;

/**
 * Monotonic clock.
 */
public final class Chrono {
   private Chrono() {
   }

   /** Milliseconds since boot, counting deep sleep. */
   public static long getElapsedRealtime() {
      return SystemClock.elapsedRealtime();
   }
}
