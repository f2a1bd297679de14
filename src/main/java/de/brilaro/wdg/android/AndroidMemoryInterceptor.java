package de.brilaro.wdg.android;

import com.brilaro.wdg.MemoryManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Makes room when direct memory runs out: empties the bitmap pool, asks for a garbage collection
 * and waits (up to the timeout) until the heap has the requested room.
 */
public class AndroidMemoryInterceptor implements MemoryManager.MallocInterceptor {
   private volatile long mTimeoutMillis = 10_000L;

   public void setTimeout(long amount, TimeUnit unit) {
      mTimeoutMillis = unit.toMillis(amount);
   }

   @Override
   public boolean onMallocFailed(long size) {
      BitmapPoolFactory.getDefaultPool().clear();
      long end = System.currentTimeMillis() + mTimeoutMillis;
      Runtime rt = Runtime.getRuntime();
      do {
         System.gc();
         if (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()) >= size) {
            return true;
         }
         try {
            Thread.sleep(100);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
         }
      } while (System.currentTimeMillis() < end);
      LoggerFactory.getLogger(getClass()).warn("no room for {} bytes after {} ms", size, mTimeoutMillis);
      return false;
   }
}
