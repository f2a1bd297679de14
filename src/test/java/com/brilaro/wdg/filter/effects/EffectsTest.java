package com.brilaro.wdg.filter.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.SubBitmapIntrinsics;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.Template;

import de.brilaro.wdg.android.AndroidGraphics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest {
   private static final String[] IDS = { Grayscale.ID, WeightedGrayscale.ID, Sepia.ID, SepiaNew.ID, WhiteBalance.ID,
         TuneImage.ID, BoostUp.ID, Vignette.ID, VignetteNew.ID, Hue.ID, FilmStrip.ID };

   @BeforeClass
   public static void register() {
      Effects.registerAll();
   }

   /** A colourful 80x60 picture. */
   private static IBitmap picture() {
      AndroidGraphics g = AndroidGraphics.getInstance();
      IBitmap b = g.createBitmap(80, 60);
      b.eraseColor(0xFF6080A0);
      ICanvas c = g.createCanvas(b);
      IPaint p = g.createPaint();
      p.setColor(0xFFE04020);
      c.drawRect(10, 10, 40, 40, p);
      p.setColor(0xFF20C040);
      c.drawRect(40, 20, 70, 50, p);
      return b;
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

   private static FilterSettings settingsOf(String id) {
      ImageFilter<?> f = ImageFilterFactory.getFilter(id);
      return ((Template<?>) f.getTemplates().get(0)).modifiableSettings();
   }

   private static byte[] run(FilterSettings s) {
      IBitmap bmp = picture();
      FilterStack stack = FilterStack.create();
      try {
         stack.run(Collections.singletonList(s), bmp);
      } finally {
         stack.destroy();
      }
      return pixels(bmp);
   }

   @Test
   public void registeredEffectsChangeThePixels() {
      byte[] original = pixels(picture());
      for (String id : IDS) {
         assertFalse(id + " left the image as it was", Arrays.equals(original, run(settingsOf(id))));
      }
      assertTrue(Arrays.equals(original, run(settingsOf(NoOpFilter.ID))));
   }

   @Test
   public void disabledSettingsLeaveThePixels() {
      byte[] original = pixels(picture());
      FilterSettings s = settingsOf(Sepia.ID);
      s.enabled().set(false);
      assertTrue(Arrays.equals(original, run(s)));
   }

   @Test
   public void settingsWithoutTheFlagRunAsEnabled() {
      byte[] original = pixels(picture());
      for (String id : IDS) {
         FilterSettings s = settingsOf(id);
         s.enabled().set(null);
         assertFalse(id + " left the image as it was", Arrays.equals(original, run(s)));
      }
   }

   @Test
   public void filmStripOnAPartKeepsTheRestAndClearsItsBorders() {
      FilmStrip.SettingsFilmStrip s = (FilmStrip.SettingsFilmStrip) settingsOf(FilmStrip.ID);
      // the part: the right half of the 80x60 image
      s.subBitmap().set(new SubBitmapIntrinsics(40, 60, new float[] { 1, 0, -40, 0, 1, 0, 0, 0, 1 }));
      s.stripWidth().set(8f);
      s.orientation().set(FilmStrip.StripOrientation.LeftRight);
      IBitmap bmp = picture();
      int leftBefore = bmp.getPixel(20, 20);
      FilterStack stack = FilterStack.create();
      try {
         stack.run(Collections.singletonList(s), bmp);
      } finally {
         stack.destroy();
      }
      assertEquals(leftBefore, bmp.getPixel(20, 20));
      // the strip at the part's left edge: transparent holes or black bars
      int edge = bmp.getPixel(42, 30);
      assertTrue(Integer.toHexString(edge), edge == 0 || (edge & 0xFFFFFF) == 0);
   }
}
