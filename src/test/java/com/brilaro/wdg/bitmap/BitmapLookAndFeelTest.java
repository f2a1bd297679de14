package com.brilaro.wdg.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;

import com.brilaro.wdg.IBitmap;

import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import std.Optional;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTPixelUnrotatedDimension;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class BitmapLookAndFeelTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private DataSourcePool pool;
   private Id photo;
   private File photos;

   @Before
   public void setUp() throws Exception {
      photos = tmp.newFolder("photos");
      photo = VFS.wrap(new File(photos, "photo.jpg"));
      Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
      b.eraseColor(0xFF336699);
      try (FileOutputStream out = new FileOutputStream(new File(photos, "photo.jpg"))) {
         b.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      pool = DataSourcePool.create(VFS.getDefault());
      pool.setCache(VFS.subDataSource("cache", tmp.newFolder("cache")).get());
   }

   @Test
   public void thumbnailIsMadeOnceAndThenComesFromTheCache() {
      BitmapLookAndFeel<?> lnf = BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), 40, 40);
      assertNull(lnf.decodeThumbnail(pool, photo));

      BitmapLookAndFeel.AdvancedBitmapResult res = lnf.execute(pool, photo, StandardBitmapLoader.EXACT);
      assertEquals(BitmapLookAndFeel.BitmapResultState.Ok, res.getState());
      assertEquals(40, res.getBitmap().get().getWidth());
      assertEquals(30, res.getBitmap().get().getHeight());

      BitmapLookAndFeel.AdvancedBitmapResult cached = lnf.decodeThumbnail(pool, photo);
      assertNotNull(cached);
      assertEquals(40, cached.getBitmap().get().getWidth());
      // another size is another cache entry
      assertNull(BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), 20, 20).decodeThumbnail(pool, photo));
   }

   @Test
   public void decodedDimensionsOfARotatedImageAreCachedAsTheyAre() throws Exception {
      ExifInterface exif = new ExifInterface(new File(photos, "photo.jpg").getAbsolutePath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
      exif.saveAttributes();
      DataSource cache = pool.getCache().get();
      DTPixelRotatedDimension.Dimension rotated = DS.executeTransaction(VFS.getDefault(), DataSource.IsolationLevel.None,
            tx -> DS.executeTransaction(cache, DataSource.IsolationLevel.None,
                  cacheTx -> StandardBitmapLoader.EXACT.cacheRotatedDimension(AndroidGraphics.getInstance(), tx, photo,
                        cacheTx, DS.get(tx, photo).get()))).get();
      assertEquals(150, rotated.getWidth());
      assertEquals(200, rotated.getHeight());
      DTPixelRotatedDimension.Dimension unrotated = DataSourceCache.getDTO(cache, photo).get()
            .get(DTPixelUnrotatedDimension.class, null);
      assertEquals(200, unrotated.getWidth());
      assertEquals(150, unrotated.getHeight());
   }

   @Test
   public void missingImageFails() {
      BitmapLookAndFeel.AdvancedBitmapResult res = BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), 40, 40)
            .execute(pool, VFS.wrap(new File(photos, "none.jpg")), StandardBitmapLoader.EXACT);
      assertEquals(BitmapLookAndFeel.BitmapResultState.Failed, res.getState());
      assertTrue(!res.getDecoderError().isEmpty());
   }

   @Test
   public void asyncBitmapCallsBackOnTheMainThread() throws Exception {
      AtomicReference<Thread> startThread = new AtomicReference<>();
      AtomicReference<Thread> completeThread = new AtomicReference<>();
      AtomicReference<IBitmap> bitmap = new AtomicReference<>();
      AsyncBitmap async = AsyncBitmap.create(new AsyncBitmap.BitmapResultLifecycleCallback() {
         @Override
         public void onLoadStart() {
            startThread.set(Thread.currentThread());
         }

         @Override
         public void onLoading(float f) {
         }

         @Override
         public void onLoadComplete(BitmapLookAndFeel.AdvancedBitmapResult result, Optional<?> tag) {
            completeThread.set(Thread.currentThread());
            bitmap.set(result.getBitmap().asNullable());
         }

         @Override
         public void onDestroy() {
         }
      });
      async.load(pool, photo, BitmapLookAndFeelFactory.fitInside(AndroidGraphics.getInstance(), 50, 50),
            StandardBitmapLoader.EXACT, Optional.none());
      long end = System.currentTimeMillis() + 20_000;
      while (completeThread.get() == null && System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(10);
      }
      assertSame(Looper.getMainLooper().getThread(), startThread.get());
      assertSame(Looper.getMainLooper().getThread(), completeThread.get());
      assertEquals(50, bitmap.get().getWidth());
      assertEquals(38, bitmap.get().getHeight());
      async.destroy();
   }
}
