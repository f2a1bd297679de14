package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.ppm.AreaToPxScaleResolver;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;

import java.util.HashMap;

import std.datasource.DataSourcePool;

/**
 * Renders single areas for production, into a new bitmap or onto a given canvas.
 */
public final class RenderFactory {

    private RenderFactory() {
    }

    /**
     * The image area rendered into a new bitmap of the area's size times scale (at least 1x1).
     */
    public static IBitmap renderImage(IGraphics g, RImage image, DataSourcePool pool, float scale) throws Exception {
        IBitmap bitmap = g.createBitmap(Math.max(1, AbsRenderElementProduction.round(image.getWidth() * scale)),
                Math.max(1, AbsRenderElementProduction.round(image.getHeight() * scale)));
        try {
            ICanvas canvas = g.createCanvas(bitmap);
            new RE_ImageProduction(g, image, pool, null).render(canvas, scale);
        } catch (Exception | Error e) {
            bitmap.destroy();
            throw e;
        }
        return bitmap;
    }

    /**
     * The text area drawn at (0,0) of the canvas at the given scale.
     */
    public static void renderHtml(ICanvas canvas, RHTML html, float scale) throws Exception {
        new RE_Html(canvas.getGraphics(), html, new HashMap<>()).render(canvas, scale);
    }

    /**
     * The text area rendered into a new transparent bitmap of its size times scale.
     */
    public static IBitmap renderHtml(IGraphics g, RHTML html, float scale) throws Exception {
        IBitmap bitmap = g.createBitmap(Math.max(1, AbsRenderElementProduction.round(html.getWidth() * scale)),
                Math.max(1, AbsRenderElementProduction.round(html.getHeight() * scale)));
        try {
            renderHtml(g.createCanvas(bitmap), html, scale);
        } catch (Exception | Error e) {
            bitmap.destroy();
            throw e;
        }
        return bitmap;
    }

    /**
     * A colour stroke around the rectangle (0,0)-(width,height) the resolver gives, lying outside
     * it; its width (mm) is 10 document units, times scale.
     */
    public static void renderBorderColorStroke(ICanvas canvas, AreaToPxScaleResolver resolver, BorderColorStroke.BorderSettingsColorStroke border,
                                               float scale) {
        float w = resolver.getTypesafeWidthMM(null) * scale;
        float h = resolver.getTypesafeHeightMM(null) * scale;
        float sw = border.width().get() * 10f * scale;
        IPaint p = canvas.getGraphics().createPaint();
        p.setAntiAlias(true);
        p.setColor(border.color());
        p.setStyle(IPaint.Style.STROKE);
        p.setStrokeWidth(sw);
        canvas.drawRect(-sw / 2f, -sw / 2f, w + sw / 2f, h + sw / 2f, p);
    }
}
