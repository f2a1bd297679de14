package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.render.model.RObject;

/**
 * Base of the elements that render one area for production: holds the graphics context and the
 * area; render draws the area's content at (0,0) of the canvas at the given scale.
 */
public abstract class AbsRenderElementProduction<T extends RObject> {
    private final IGraphics mContext;
    private final T mObject;

    protected AbsRenderElementProduction(IGraphics context, T object) {
        mContext = context;
        mObject = object;
    }

    protected abstract void render(ICanvas canvas, float scaleFactor) throws Exception;

    public T getObject() {
        return mObject;
    }

    public IGraphics getContext() {
        return mContext;
    }

    protected IMatrix createMatrix() {
        return mContext.createMatrix();
    }

    /**
     * An anti aliased paint that filters scaled bitmaps.
     */
    protected IPaint createPaint() {
        IPaint p = mContext.createPaint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        return p;
    }

    public void destroy() {
    }

    /**
     * Pixels of a length: rounded to the nearest whole pixel.
     */
    public static int round(float v) {
        return Math.round(v);
    }
}
