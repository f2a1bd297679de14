package com.brilaro.wdg;

import java.nio.ByteBuffer;

/**
 * A block of memory handed out by {@link MemoryManager}: its address and length.
 */
public class Pointer {
   private final long mAddress;
   private final long mLength;

   public Pointer(long address, long length) {
      mAddress = address;
      mLength = length;
   }

   public long getAddress() {
      return mAddress;
   }

   public long getLength() {
      return mLength;
   }

   /** The memory as a direct buffer in native byte order. */
   public ByteBuffer asByteBuffer() {
      return MemoryManager.resolve(mAddress);
   }

   @Override
   public String toString() {
      return "Pointer[" + mAddress + ", " + mLength + "]";
   }
}
