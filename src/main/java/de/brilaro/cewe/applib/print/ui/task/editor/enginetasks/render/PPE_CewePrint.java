/*
 * Builds a product preview for a print project by layering up to three photos from the project's
 * prints onto one transparent bitmap, then copying that bitmap onto the canvas passed to render.
 * Each photo is decoded, copied onto its own full-size scratch bitmap, and drawn through a rotated
 * and offset canvas. The preview bitmap is kept in a field between calls and destroyed at the
 * start of the next render. With no photo at all, a bundled placeholder image takes the front
 * slot.
 */
package de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PPE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.List;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class PPE_CewePrint extends PPE_Cewe {

    private final CWProject<PrintCollection> mProject;
    private IBitmap mProductPreview;

    private IGraphics mGraphics;
    private final UIController mController;
    private IPaint mPreviewTextPaint;

    public PPE_CewePrint(final UIController controller,
                         PRE_Cewe mEngineRenderPreview,
                         CWProject<PrintCollection> project) {
        this.mGraphics = controller.getGraphicsForEngines();
        this.mEngineRenderPreview = mEngineRenderPreview;
        this.mEngineRenderPreview.setEmptyPlaceholdersEnabled(false);
        mProject = project;
        mController = controller;
    }

    @Override
    public void render(final ICanvas canvas, int width, int height) {
        // The merged pool with the VFS cache is used only for the size probes; the full decodes
        // read mProject.getDSPool() directly.
        DataSourcePool poolComb = DataSourcePool.merge(mProject.getDSPool());
        poolComb.setCache(VFS.getCache());

        // Destroying the previous preview first frees its pixels before a new one is created at
        // this call's width and height.
        if (mProductPreview != null) {
            mProductPreview.destroy();
        }
        mProductPreview = mGraphics.createBitmap(width, height);
        mProductPreview.eraseColor(0x00000000); // reset to alpha
        final ICanvas prodCanvas = mGraphics.createCanvas(mProductPreview);

        IPaint paint = canvas.getGraphics().createPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // u is a quarter of the shorter side, so the 4u by 3u decode box fits the preview in
        // either orientation; for 800 by 600, u is 150 and the box is 600 by 450.
        int u = Math.min(width, height) / 4;

        PrintCollection t = mProject.getModel().get();
        List<Print> prints = t.prints().get();
        // The three loops share i, so id1, id2 and id3 belong to the first, second and third
        // prints with a non-null resource, in list order; id3 can be set only when id2 is.
        Id id1 = null;
        int i = 0;
        for (; id1 == null && i < prints.size(); ) {
            id1 = prints.get(i).resource().get();
            i++;
        }

        Id id2 = null;
        for (; id2 == null && i < prints.size(); ) {
            id2 = prints.get(i).resource().get();
            i++;
        }

        Id id3 = null;
        for (; id3 == null && i < prints.size(); ) {
            id3 = prints.get(i).resource().get();
            i++;
        }

        //the rear side bild
        if (id2 != null) {
            IBitmap mainBitmap3 = mGraphics.createBitmap(width, height);
            ICanvas mainCanvas3 = mGraphics.createCanvas(mainBitmap3);


            // This half scale is applied outside any save/restore, so once a rear photo exists it
            // stays on prodCanvas for the front and third photos too.
            prodCanvas.scale(0.5f, 0.5f, (float) width / 2f, (float) height / 2f);

            int qualityWidth = u * 4;
            int qualityHeight = u * 3;

            // The landscape box is the default; a portrait image, judged by its rotated size, gets
            // the swapped 3u by 4u box, and if probing throws the landscape box is kept.
            Scale scale3 = Scale.scaleToFitInside(qualityWidth, qualityHeight);

            try {
                Dimension size = UtilBitmap.decodeInfo(mGraphics, poolComb, id2,
                        new BitmapLookAndFeel.LoadFlag[0]).get().getRotatedSize();
                if (size.getWidth() < size.getHeight()) {
                    scale3 = Scale.scaleToFitInside(qualityHeight, qualityWidth);
                }

            } catch (Throwable e) {
            }


            IBitmap bmp = UtilBitmap.decodeBitmap(mGraphics, mProject.getDSPool(), id2, scale3).get();


            mainCanvas3.drawBitmap(bmp, 0, 0, null);
            bmp.destroy();

            // The rear photo is tilted 4.2 degrees about the centre and shifted right by half the
            // width and up by 0.4 of the height; restore undoes only these two steps.
            prodCanvas.save();
            prodCanvas.rotate(4.2f, width / 2, height / 2);
            prodCanvas.translate(width * 0.5f, -height * 0.4f);
            prodCanvas.drawBitmap(mainBitmap3, 0f, 0f, paint);
            mainBitmap3.destroy();
            prodCanvas.restore();

        }


// the front bitmap
        IBitmap mainBitmap = mGraphics.createBitmap(width, height);
        ICanvas mainCanvas = mGraphics.createCanvas(mainBitmap);

        IBitmap bmp = null;
        float x = 0f;

        // The placeholder is sampled to the 4u by 3u box and drawn 5% of the width in from the
        // left.
        if (id1 == null) {
            x = width * 0.05f;
            android.graphics.Bitmap drawable = UtilsBitmap.decodeSampledBitmapFromResource(mController.getResources(),
                    R.drawable.placedholder_image, u * 4, u * 3);
            bmp = AndroidBitmap.wrap(drawable);
        } else {
            int qualityWidth = u * 4;
            int qualityHeight = u * 3;

            Scale scale2 = Scale.scaleToFitInside(qualityWidth, qualityHeight);

            try {
                // When three photos exist, the front slot shows the third one, and id1 moves to
                // the tilted photo that is drawn last.
                Dimension size = UtilBitmap.decodeInfo(mGraphics, poolComb, (id3 != null ? id3 : id1),
                        new BitmapLookAndFeel.LoadFlag[0]).get().getRotatedSize();
                if (size.getWidth() < size.getHeight()) {
                    scale2 = Scale.scaleToFitInside(qualityHeight, qualityWidth);
                }

            } catch (Throwable e) {
            }

            bmp = UtilBitmap.decodeBitmap(mGraphics, mProject.getDSPool(), (id3 != null ? id3 : id1), scale2).get();

        }

        mainCanvas.drawBitmap(bmp, x, 0, null);
        bmp.destroy();

        prodCanvas.save();

        // With a rear photo, the front one tilts 4.2 degrees the other way and shifts left and up;
        // otherwise it shrinks to 80% about the centre and shifts right by a tenth of the width.
        if (id2 != null) {
            prodCanvas.rotate(-4.2f, width / 2, height / 2);
            prodCanvas.translate(-width * 0.3f, -height * 0.1f);

        } else {
            //no hintergrundfoto
            prodCanvas.scale(0.8f, 0.8f, (float) width / 2f, (float) height / 2f);
            prodCanvas.translate(width * 0.1f, 0f);

        }

        Rect source = new Rect(0, 0, mainBitmap.getWidth(), mainBitmap.getHeight());
        Rect dest = new Rect(0, 0, mainBitmap.getWidth(), mainBitmap.getHeight());
        prodCanvas.drawBitmap(mainBitmap, source, dest, paint);
        mainBitmap.destroy();
        prodCanvas.restore();

//the second bild
        if (id3 != null) {
            // This photo is drawn last, so it lies on top: the first print's photo, tilted 10
            // degrees and moved right by 0.2 and down by 0.3 of the size.
            IBitmap mainBitmap2 = mGraphics.createBitmap(width, height);
            ICanvas mainCanvas2 = mGraphics.createCanvas(mainBitmap2);


            int qualityWidth = u * 4;
            int qualityHeight = u * 3;

            Scale scale = Scale.scaleToFitInside(qualityWidth, qualityHeight);

            try {
                Dimension size = UtilBitmap.decodeInfo(mGraphics, poolComb, id1,
                        new BitmapLookAndFeel.LoadFlag[0]).get().getRotatedSize();
                if (size.getWidth() < size.getHeight()) {
                    scale = Scale.scaleToFitInside(qualityHeight, qualityWidth);
                }

            } catch (Throwable e) {
            }


            IBitmap bmp4 = UtilBitmap.decodeBitmap(mGraphics, mProject.getDSPool(), id1, scale).get();

            mainCanvas2.drawBitmap(bmp4, 0f, 0f, null);
            bmp4.destroy();

            prodCanvas.save();

            prodCanvas.rotate(-10f, width / 2, height / 2);
            prodCanvas.translate(width * 0.2f, height * 0.3f);
            prodCanvas.drawBitmap(mainBitmap2, 0, 0, paint);
            mainBitmap2.destroy();

            prodCanvas.restore();
        }


        IPaint paintB = canvas.getGraphics().createPaint();
        paintB.setAntiAlias(true);
        paintB.setFilterBitmap(true);
        // Only the finished preview reaches the caller's canvas, at its top-left corner.
        canvas.drawBitmap(mProductPreview, 0, 0, paintB);

    }


}
