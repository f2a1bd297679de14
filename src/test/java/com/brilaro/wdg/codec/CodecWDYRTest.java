package com.brilaro.wdg.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.ImageInfo;

import de.brilaro.wdg.android.AndroidGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodecWDYRTest {

   private static IBitmap picture() {
      AndroidGraphics g = AndroidGraphics.getInstance();
      IBitmap bmp = g.createBitmap(40, 30);
      ICanvas c = g.createCanvas(bmp);
      IPaint p = g.createPaint();
      p.setColor(0xFF3366CC);
      c.drawRect(5, 5, 25, 20, p);
      p.setColor(0x80FF0000);
      c.drawRect(20, 10, 40, 30, p);
      return bmp;
   }

   private static byte[] pixels(IBitmap b) {
      ByteBuffer bb = b.lockData();
      try {
         byte[] a = new byte[bb.capacity()];
         bb.duplicate().get(a);
         return a;
      } finally {
         b.unlockData();
      }
   }

   @Test
   public void encodesAndDecodesUnchanged_rawAndDeflated() throws Exception {
      IBitmap src = picture();
      CodecWDYR codec = new CodecWDYR();
      for (int mode : new int[] { CodecWDYR.MODE_NOCOMPRESSION, 6 }) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         codec.encode(src, out, mode);

         IBitmap back = codec.decode(AndroidGraphics.getInstance(), new ByteArrayInputStream(out.toByteArray()));
         assertEquals(40, back.getWidth());
         assertEquals(30, back.getHeight());
         org.junit.Assert.assertArrayEquals(pixels(src), pixels(back));

         ImageInfo info = codec.decode(new ByteArrayInputStream(out.toByteArray()));
         assertEquals(40, info.getRotatedSize().getWidth());
         assertEquals(30, info.getRotatedSize().getHeight());
      }
   }

   @Test
   public void foreignOrTruncatedDataGivesNull() throws Exception {
      CodecWDYR codec = new CodecWDYR();
      assertNull(codec.decode(AndroidGraphics.getInstance(), new ByteArrayInputStream("not an image".getBytes())));

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      codec.encode(picture(), out, CodecWDYR.MODE_NOCOMPRESSION);
      byte[] cut = java.util.Arrays.copyOf(out.toByteArray(), out.size() / 2);
      assertNull(codec.decode(AndroidGraphics.getInstance(), new ByteArrayInputStream(cut)));
   }

   @Test
   public void truncatedFileGivesNull() throws Exception {
      CodecWDYR codec = new CodecWDYR();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      codec.encode(picture(), out, CodecWDYR.MODE_NOCOMPRESSION);
      java.io.File file = java.io.File.createTempFile("cut", ".wdyr");
      file.deleteOnExit();
      java.nio.file.Files.write(file.toPath(), java.util.Arrays.copyOf(out.toByteArray(), out.size() / 2));
      try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
         assertNull(codec.decode(AndroidGraphics.getInstance(), in));
      }
   }
}
