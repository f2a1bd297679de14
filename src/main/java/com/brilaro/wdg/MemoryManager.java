package com.brilaro.wdg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

/**
 * Direct memory for pixel and native buffers. Addresses are handles that this class maps back to
 * their buffers ({@link #resolve(long)}), so code passing addresses around (the stand-ins of the
 * native library) can reach the memory from Java.
 */
public final class MemoryManager {

   /** Asked when an allocation fails for lack of memory. */
   public interface MallocInterceptor {
      /**
       * Tries to make room for size bytes.
       *
       * @return true if the allocation should be tried once more
       */
      boolean onMallocFailed(long size);
   }

   private static final Map<Long, WeakReference<ByteBuffer>> sBuffers = new HashMap<>();
   private static final Map<Long, Long> sAllocated = new HashMap<>();
   private static final AtomicLong sNext = new AtomicLong(0x10000);
   private static final AtomicLong sAllocatedBytes = new AtomicLong();
   @Nullable
   private static volatile MallocInterceptor sInterceptor;

   private MemoryManager() {
   }

   public static void setMallocInterceptor(@Nullable MallocInterceptor interceptor) {
      sInterceptor = interceptor;
   }

   /** The address handle of the buffer; the same buffer always gives the same address. */
   public static synchronized long getAddress(ByteBuffer buffer) {
      for (Iterator<Map.Entry<Long, WeakReference<ByteBuffer>>> it = sBuffers.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry<Long, WeakReference<ByteBuffer>> e = it.next();
         ByteBuffer b = e.getValue().get();
         if (b == null) {
            it.remove();
            sAllocated.remove(e.getKey());
         } else if (b == buffer) {
            return e.getKey();
         }
      }
      long address = sNext.addAndGet(0x10000);
      sBuffers.put(address, new WeakReference<>(buffer));
      return address;
   }

   /** The buffer behind an address, or null if it is unknown or collected. */
   @Nullable
   public static synchronized ByteBuffer resolve(long address) {
      WeakReference<ByteBuffer> ref = sBuffers.get(address);
      return ref == null ? null : ref.get();
   }

   /** Allocates len bytes of direct memory in native byte order. */
   public static Pointer malloc(int len) {
      ByteBuffer bb;
      try {
         bb = ByteBuffer.allocateDirect(len);
      } catch (OutOfMemoryError e) {
         MallocInterceptor i = sInterceptor;
         if (i == null || !i.onMallocFailed(len)) {
            throw e;
         }
         bb = ByteBuffer.allocateDirect(len);
      }
      bb.order(ByteOrder.nativeOrder());
      return malloc(SurrogatePointer.create(bb, len));
   }

   /** Takes memory allocated elsewhere into the accounting. */
   public static synchronized Pointer malloc(SurrogatePointer pointer) {
      if (sAllocated.put(pointer.getAddress(), pointer.getLength()) == null) {
         sAllocatedBytes.addAndGet(pointer.getLength());
      }
      // keeps the buffer reachable while it is allocated
      sKeep.put(pointer.getAddress(), pointer.asByteBuffer());
      return pointer;
   }

   private static final Map<Long, ByteBuffer> sKeep = new HashMap<>();

   /** Releases memory got by malloc. */
   public static synchronized void free(Pointer pointer) {
      Long len = sAllocated.remove(pointer.getAddress());
      if (len != null) {
         sAllocatedBytes.addAndGet(-len);
      }
      sKeep.remove(pointer.getAddress());
      sBuffers.remove(pointer.getAddress());
   }

   /** Copies len bytes; the positions and limits of both buffers stay as they are. */
   public static void memcpy(ByteBuffer src, int srcOffset, ByteBuffer dst, int dstOffset, int len) {
      ByteBuffer s = src.duplicate();
      ByteBuffer d = dst.duplicate();
      ((Buffer) s).clear();
      ((Buffer) d).clear();
      ((Buffer) s).position(srcOffset).limit(srcOffset + len);
      ((Buffer) d).position(dstOffset);
      d.put(s);
   }

   /** The size of the device's main memory in bytes (MemTotal), or the VM's maximum heap. */
   public static long getPhysicalMemorySize() {
      try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
         String line;
         while ((line = r.readLine()) != null) {
            if (line.startsWith("MemTotal:")) {
               String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
               return Long.parseLong(kb) * 1024L;
            }
         }
      } catch (IOException | NumberFormatException e) {
         // fall back below
      }
      return Runtime.getRuntime().maxMemory();
   }
}
