package com.brilaro.wdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.FaceDetector.QualitySpecifier;

import de.brilaro.wdg.android.AndroidGraphics;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectorScratchTest {
   private final AndroidGraphics g = AndroidGraphics.getInstance();

   /** A 160x120 gray scene with a schematic face (oval, eyes, mouth) of 48x52 at 90, 30. */
   private IBitmap scene(boolean withFace) {
      IBitmap rgba = g.createBitmap(160, 120);
      rgba.eraseColor(0xFF606060);
      if (withFace) {
         ICanvas c = g.createCanvas(rgba);
         IPaint p = g.createPaint();
         p.setAntiAlias(true);
         p.setColor(0xFFD0B8A0);
         c.drawArc(new RectF(90, 30, 138, 82), 0, 360, true, p);
         p.setColor(0xFF202020);
         c.drawArc(new RectF(101, 46, 111, 52), 0, 360, true, p);
         c.drawArc(new RectF(117, 46, 127, 52), 0, 360, true, p);
         p.setColor(0xFF503030);
         c.drawArc(new RectF(105, 67, 123, 72), 0, 360, true, p);
      }
      IBitmap n8 = g.createBitmap(160, 120, PixelFormat.N8); ByteBuffer s = rgba.lockData(); ByteBuffer d = n8.lockData(); com.brilaro.wdg.internal.Native.convert8888ToGrayscale(160, 120, MemoryManager.getAddress(s), MemoryManager.getAddress(d)); n8.unlockData(); rgba.unlockData(); return n8;
   }

   @Test
   public void findsTheFaceAndNothingInAnEmptyScene() throws Exception {
      FaceDetector detector = new FaceDetector(QualitySpecifier.QUALITY_PRECISE);
      assertEquals(1, detector.detect(scene(true)));
      FaceDetector.Face f = detector.getFace(0);
      assertTrue(f.x() + ">" + f.width(), Math.abs(f.x() + f.width() / 2 - 114) < 10);
      assertTrue(f.y() + ">" + f.height(), Math.abs(f.y() + f.height() / 2 - 56) < 12);
      assertTrue(f.confidence() > 0.5f);

      assertEquals(0, new FaceDetector().detect(scene(false)));
   }

   @Test(expected = IllegalArgumentException.class)
   public void rejectsColourBitmaps() throws Exception {
      new FaceDetector(QualitySpecifier.QUALITY_FAST).detect(g.createBitmap(10, 10));
   }
}
