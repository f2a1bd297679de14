package de.brilaro.athentech.perfectlyclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.Template;

import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerfectlyClearProTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static int meanLuma(IBitmap b) {
      long sum = 0;
      for (int y = 0; y < b.getHeight(); y++) {
         for (int x = 0; x < b.getWidth(); x++) {
            int c = b.getPixel(x, y);
            sum += (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
         }
      }
      return (int) (sum / (b.getWidth() * b.getHeight()));
   }

   @Test
   public void automaticCorrectionBrightensADarkPhoto() throws Exception {
      File dir = tmp.newFolder("photos");
      Bitmap dark = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
      dark.eraseColor(0xFF302820);
      for (int x = 0; x < 60; x++) {
         for (int y = 0; y < 45; y++) {
            dark.setPixel(x, y, 0xFF504030);
         }
      }
      try (FileOutputStream out = new FileOutputStream(new File(dir, "dark.png"))) {
         dark.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      DataSourcePool pool = DataSourcePool.create(VFS.getDefault());
      Id id = VFS.wrap(new File(dir, "dark.png"));

      ImageFilterFactory.register(PerfectlyClearPro.class);
      SettingsPerfectlyClearDefault settings = (SettingsPerfectlyClearDefault) ((Template<?>) ImageFilterFactory
            .getFilter("perfectlycleardefault").getTemplates().get(0)).modifiableSettings();

      IBitmap bmp = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), pool, id, Scale.none()).get();
      int before = meanLuma(bmp);
      DTO dto = DS.get(pool, id).get();
      FilterStack stack = FilterStack.createWithOrigin(pool, dto);
      try {
         stack.run(Collections.singletonList(settings), bmp);
      } finally {
         stack.destroy();
      }
      assertTrue(before + " -> " + meanLuma(bmp), meanLuma(bmp) > before + 30);
      // the exposure found automatically is kept in the settings
      assertTrue(settings.exposure().get().value().get() > 0);
   }

   @Test
   public void withoutTheOriginalTheAnalysisFails() {
      PerfectlyClearPro<SettingsPerfectlyClearDefault> pc = new PerfectlyClearPro<>();
      SettingsPerfectlyClearDefault fixDark = pc.getTemplates().get(1).modifiableSettings();
      assertEquals("perfectlyclearfixdark", fixDark.filterId().get());

      IBitmap bmp = AndroidGraphics.getInstance().createBitmap(20, 20);
      bmp.eraseColor(0xFF202020);
      FilterStack stack = FilterStack.create();
      try {
         stack.run(Collections.singletonList(fixDark), bmp);
         org.junit.Assert.fail("analysed without an original");
      } catch (RuntimeException expected) {
         assertEquals(0xFF202020, bmp.getPixel(3, 3));
      }
   }
}
