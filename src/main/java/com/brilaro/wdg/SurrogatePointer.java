package com.brilaro.wdg;

import java.nio.ByteBuffer;

/**
 * A pointer for memory that was allocated elsewhere (e.g. by a foreign library) and is handed to
 * {@link MemoryManager} so it is accounted and freed like its own.
 */
public class SurrogatePointer extends Pointer {
   private final ByteBuffer mBuffer;

   private SurrogatePointer(ByteBuffer buffer, long length) {
      super(MemoryManager.getAddress(buffer), length);
      mBuffer = buffer;
   }

   public static SurrogatePointer create(ByteBuffer buffer, long length) {
      return new SurrogatePointer(buffer, length);
   }

   @Override
   public ByteBuffer asByteBuffer() {
      return mBuffer;
   }
}
