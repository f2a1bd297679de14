package com.brilaro.wdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import de.brilaro.wdg.android.AndroidGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import std.Result;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilBitmapTest {
   private static final int RED = 0xFFFF0000;
   private static final int BLUE = 0xFF0000FF;

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private final IGraphics g = AndroidGraphics.getInstance();

   /** A 64x48 image, red in the top left quarter, blue in the bottom right one, white elsewhere. */
   private static Bitmap picture() {
      Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
      b.eraseColor(0xFFFFFFFF);
      for (int y = 0; y < 24; y++) {
         for (int x = 0; x < 32; x++) {
            b.setPixel(x, y, RED);
            b.setPixel(x + 32, y + 24, BLUE);
         }
      }
      return b;
   }

   /** The picture as a real file of the format, written by the platform encoder. */
   private File file(Bitmap.CompressFormat format, String name) throws Exception {
      File f = tmp.newFile(name);
      try (FileOutputStream out = new FileOutputStream(f)) {
         picture().compress(format, 100, out);
      }
      return f;
   }

   private static boolean near(int color, int expected) {
      for (int shift = 0; shift < 32; shift += 8) {
         if (Math.abs(((color >>> shift) & 0xff) - ((expected >>> shift) & 0xff)) > 24) {
            return false;
         }
      }
      return true;
   }

   private IBitmap decode(File f) throws Exception {
      try (InputStream in = new FileInputStream(f)) {
         return UtilBitmap.decodeBitmap(g, in).get();
      }
   }

   @Test
   public void decodesScalesCropsRotatesAndEncodesJpegAndPng() throws Exception {
      for (File f : new File[] { file(Bitmap.CompressFormat.JPEG, "a.jpg"), file(Bitmap.CompressFormat.PNG, "a.png") }) {
         IBitmap bmp = decode(f);
         assertEquals(64, bmp.getWidth());
         assertEquals(48, bmp.getHeight());
         assertTrue(near(bmp.getPixel(5, 5), RED));

         IBitmap half = UtilBitmap.createBitmap(bmp, 32, 24, true);
         assertEquals(32, half.getWidth());
         assertTrue(near(half.getPixel(28, 20), BLUE));

         IBitmap crop = UtilBitmap.createBitmap(bmp, 32, 24, 32, 24, null, false);
         assertEquals(32, crop.getWidth());
         assertTrue(near(crop.getPixel(8, 8), BLUE));

         // 90 degrees in mathematical order: the top left corner goes to the bottom left
         IBitmap rot = UtilBitmap.rotateBitmap(bmp, 90);
         assertEquals(48, rot.getWidth());
         assertEquals(64, rot.getHeight());
         assertTrue(near(rot.getPixel(5, 60), RED));

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         assertTrue(UtilBitmap.encodeBitmap(rot, out, IGraphics.IImageFormat.PNG, 100).isOk());
         IBitmap back = UtilBitmap.decodeBitmap(g, new ByteArrayInputStream(out.toByteArray())).get();
         assertEquals(48, back.getWidth());
         assertTrue(near(back.getPixel(5, 60), RED));
      }
   }

   @Test
   public void decodeInfoAndAutoRotationFollowExifOrientation() throws Exception {
      File f = file(Bitmap.CompressFormat.JPEG, "rot.jpg");
      ExifInterface exif = new ExifInterface(f.getAbsolutePath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
      exif.saveAttributes();

      ImageInfo info;
      try (InputStream in = new FileInputStream(f)) {
         info = UtilBitmap.decodeInfo(g, in).get();
      }
      assertEquals(new Dimension(64, 48), info.getUnrotatedSize());
      assertEquals(new Dimension(48, 64), info.getRotatedSize());

      IBitmap upright;
      try (InputStream in = new FileInputStream(f)) {
         upright = UtilBitmap.decodeBitmap(g, in, ImageDecoderOptions.rotateAndScale(Scale.scaleToFitInside(24, 32))).get();
      }
      assertEquals(24, upright.getWidth());
      assertEquals(32, upright.getHeight());
      // clockwise: the red top left corner is now top right
      assertTrue(near(upright.getPixel(20, 3), RED));
   }

   @Test
   public void brokenOrUnreadableDataGivesDecErr() {
      Result<IBitmap, DecErr> broken = UtilBitmap.decodeBitmap(g, new ByteArrayInputStream(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 }));
      assertTrue(broken.isErr(DecErrType.UnsupportedFormat));

      InputStream failing = new InputStream() {
         @Override
         public int read() throws java.io.IOException {
            throw new java.io.IOException("disk gone");
         }
      };
      assertTrue(UtilBitmap.decodeBitmap(g, failing).isErr(DecErrType.DataSource));
      assertTrue(UtilBitmap.decodeInfo(g, new ByteArrayInputStream(new byte[10])).isErr(DecErrType.UnsupportedFormat));
   }

   @Test
   public void convertsToGrayAndFindsTransparency() {
      IBitmap bmp = UtilBitmap.decodeBitmap(g, new ByteArrayInputStream(png())).get();
      IBitmap gray = UtilBitmap.convertPixelFormat(bmp, PixelFormat.GRAY8);
      java.nio.ByteBuffer px = gray.lockData();
      try {
         // luma of red (76) and of white (255)
         assertEquals(76, px.get(5 * 64 + 5) & 0xff, 2);
         assertEquals(255, px.get(5 * 64 + 40) & 0xff, 2);
      } finally {
         gray.unlockData();
      }
      assertTrue(!UtilBitmap.containsTransparentPixels(bmp));
      bmp.eraseColor(0x00000000);
      assertTrue(UtilBitmap.containsTransparentPixels(bmp));
   }

   private static byte[] png() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      picture().compress(Bitmap.CompressFormat.PNG, 100, out);
      return out.toByteArray();
   }
}
