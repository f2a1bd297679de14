package com.brilaro.wdg.codec;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * The extra image formats: codecs registered here are tried, in order, on data the platform
 * decoder does not read.
 */
public final class ImageCodecFactory {
   private static final List<ImageCodec> sCodecs = new CopyOnWriteArrayList<>();

   private ImageCodecFactory() {
   }

   public static void register(Class<? extends ImageCodec> codecClass) {
      for (ImageCodec c : sCodecs) {
         if (c.getClass() == codecClass) {
            return;
         }
      }
      try {
         sCodecs.add(codecClass.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("cannot create codec " + codecClass, e);
      }
   }

   /** The info from the first codec reading the data, or null. */
   @Nullable
   public static ImageInfo decodeInfo(byte[] data) {
      for (ImageCodec c : sCodecs) {
         ImageInfo info = c.decode(new ByteArrayInputStream(data));
         if (info != null) {
            return info;
         }
      }
      return null;
   }

   /** The bitmap from the first codec reading the data, or null. */
   @Nullable
   public static IBitmap decode(IGraphics graphics, byte[] data) {
      for (ImageCodec c : sCodecs) {
         IBitmap b = c.decode(graphics, new ByteArrayInputStream(data));
         if (b != null) {
            return b;
         }
      }
      return null;
   }
}
