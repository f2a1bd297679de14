/*
 * Handles an SVG element by reading its file from the data source pool, parsing it, and scaling
 * the canvas so the SVG document's width and height map onto the element's size times the given
 * factor.
 */
package de.brilaro.cewe.render.renderelements;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.render.model.RSVG;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;

public class RE_Svg extends AbsRenderElementProduction<RSVG> {


    private DataSourcePool mPool;

    public RE_Svg(IGraphics context, RSVG object, DataSourcePool pool) {
        super(context, object);
        mPool = pool;
    }

    @Override
    protected void render(final ICanvas canvas, final float factor) throws Exception {
        // Fills the whole canvas with colour value 0 before the file is read.
        canvas.drawColor(0);
        DS.read(mPool, getObject().getFile(), o -> {
            SVG svg;
            try {
                svg = SVG.getFromInputStream(o);
            } catch (SVGParseException e) {
                throw new de.brilaro.core.io.IOException(e);
            }

            // For an element 200 wide, factor 2 and a document 100 wide, scaleX is 4; the two axes
            // are scaled separately, so the aspect ratio is not kept.
            float scaleX = (getObject().getWidth() * factor) / svg.getDocumentWidth();
            float scaleY = (getObject().getHeight() * factor) / svg.getDocumentHeight();
            canvas.scale(scaleX, scaleY);
            LoggerFactory.getLogger(getClass()).warn("FIX ME: SVG on new wdg2api");
            return Result.none();
        }).assertOk();
    }
}
