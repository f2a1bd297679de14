package de.brilaro.cewe.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Image;
import de.brilaro.cewe.ppm.PPMRImage;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor draws a page's photo: the photo element reads the photo, crops it through the area's
 * image matrix and draws it filling the area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookRenderTest {

    @Test
    public void photoAreaIsDrawnWithItsPhoto() throws Exception {
        File dir = Files.createTempDirectory("photos").toFile();
        CWWorkspace ws = PhotobookAutogeneratorTest.workspace(dir);
        CWProjectBook book = PhotobookAutogeneratorTest.generate(ws, PhotobookAutogeneratorTest.photos(dir));
        Area photo = null;
        for (Area a : book.getModel().get().getGroup(GroupId.getDoublePage(1)).getSortedAreas()) {
            AreaImage img = a.getAbstraction(AreaImage.class);
            if (img != null && !img.isEmpty()) {
                photo = a;
            }
        }
        assertNotNull(photo);
        AreaImage img = photo.getAbstraction(AreaImage.class);
        // the photos are single coloured: the one of this area
        int expected = new int[]{0xFFC62828, 0xFF2E7D32, 0xFF1565C0, 0xFFF9A825, 0xFF6A1B9A}
                ["abcde".indexOf(img.getImage().getLastSegment().charAt(0))];

        AndroidGraphics g = AndroidGraphics.getInstance();
        RE_Image re = new RE_Image(g, null, null, new PPMRImage(img), ImageController.create(g, book.getDSPool()), null,
                null, book, null);
        float scale = 100f / photo.getWidth();
        re.prepare(scale, true);
        assertFalse(re.isError());
        AndroidBitmap page = AndroidBitmap.create(Math.round(photo.getLeft() * scale) + 120, Math.round(photo.getTop() * scale) + 400);
        // as the render engine draws: the canvas in page units
        com.brilaro.wdg.ICanvas canvas = g.createCanvas(page);
        canvas.scale(scale, scale);
        re.render(canvas, scale, IRenderElement.RenderMode.RENDER_CLIPPED);
        int c = page.getPixel(Math.round((photo.getLeft() + photo.getWidth() / 2) * scale), Math.round((photo.getTop() + photo.getHeight() / 2) * scale));
        assertEquals(Color.red(expected), Color.red(c), 12);
        assertEquals(Color.green(expected), Color.green(c), 12);
        assertEquals(Color.blue(expected), Color.blue(c), 12);
        book.destroy();
    }
}
