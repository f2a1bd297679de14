package de.brilaro.cewe.photoscreen;

import com.brilaro.wdg.*;
import com.brilaro.wdg.bitmap.*;
import com.brilaro.wdg.skia.SkiaGraphics;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DbgTest {
    @Test
    public void dbg() throws Exception {
        File photos = Files.createTempDirectory("photos").toFile();
        IGraphics g = SkiaGraphics.getInstance();
        IBitmap photo = g.createBitmap(300, 200);
        g.createCanvas(photo).drawColor(0xFFCC3300);
        System.out.println("DBG photo px " + Integer.toHexString(photo.getPixel(5, 5)) + " fmt " + photo.getPixelFormat());
        g.encodeFile(photo, new File(photos, "photo.jpg"), IGraphics.IImageFormat.JPEG, 90);
        DataSourcePool pool = DataSourcePool.create(VFS.subDataSource("photos", photos).get());
        BitmapLookAndFeel.AdvancedBitmapResult res = BitmapLookAndFeelFactory.fitInside(g, 1950, 1300).execute(pool, Id.create("photos", "photo.jpg"), null,
                BitmapLookAndFeel.LoadFlag.NotSloppy, BitmapLookAndFeel.LoadFlag.UseThumbnails);
        System.out.println("DBG state " + res.getState() + " " + res.getDecoderError());
        IBitmap b = (IBitmap) res.getBitmap().get();
        System.out.println("DBG loaded " + b.getWidth() + "x" + b.getHeight() + " px " + Integer.toHexString(b.getPixel(5, 5)) + " " + b.getClass());
        IBitmap out = g.createBitmap(1500, 1000);
        ICanvas c = g.createCanvas(out);
        IMatrix m = g.createMatrix();
        m.setValues(new float[]{20, 0, 0, 0, 20, 0, 0, 0, 1});
        m.postScale(0.25f, 0.25f);
        c.drawBitmap(b, m, g.createPaint());
        System.out.println("DBG out px " + Integer.toHexString(out.getPixel(750, 500)) + " " + out.getClass() + " canvas " + c.getClass());
    }
}
