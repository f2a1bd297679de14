/*
 * Draws a stored drawing element onto a canvas, optionally clipped to a lead area. render reads
 * the drawing from the data source pool, then applies the scale and the drawing's inner matrix.
 * When a lead area is given, it uses getLeadAreaMatrix to move briefly into lead-area local
 * coordinates and clip a rectangle there before the drawing is painted. getOuterMatrix,
 * matrixMultD and matrixDF supply the object placement and the double-precision 3x3 arithmetic
 * behind that matrix.
 */
package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.skia.Canvas;

import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.wacom.model.Drawing;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;

public class RE_DrawingProduction {

    /**
     * Margins in lead-area units added outside the clip rectangle on each side; getClippingBorders
     * hands out copies of these four values in a rotated order, so the static array itself is
     * never changed.
     */
    private static float[] defaultClippingBorders = new float[]{2f, 2f, 2f, 2f};

    private static float[] getClippingBorders(float a) {
        // Reduces the rotation modulo 360 and negates it; the int cast truncates toward zero, so
        // 90 becomes -90 (then 270 below), while -90 becomes 90.
        a = -(a - ((int) (a / 360) * 360f));
        if (a < 0) a += 360f;

        // Each 90-degree sector, centred on 0, 90, 180 or 270, shifts the border array one more
        // position; for example 270 falls in the last branch and returns borders 1, 2, 3, 0.
        if (a < 45 || a >= 315)
            return new float[]{defaultClippingBorders[0],
                    defaultClippingBorders[1],
                    defaultClippingBorders[2],
                    defaultClippingBorders[3]};
        else if (a < 135)       // 45-135
            return new float[]{defaultClippingBorders[3],
                    defaultClippingBorders[0],
                    defaultClippingBorders[1],
                    defaultClippingBorders[2]};
        else if (a < 225)       // 135-225
            return new float[]{defaultClippingBorders[2],
                    defaultClippingBorders[3],
                    defaultClippingBorders[0],
                    defaultClippingBorders[1]};
        else     // 225 - 315
            return new float[]{defaultClippingBorders[1],
                    defaultClippingBorders[2],
                    defaultClippingBorders[3],
                    defaultClippingBorders[0]};
    }

    public void render(ICanvas canvas, RDrawing drawing, final float scale, RObject leadArea, DataSourcePool pool) throws Exception {
        final Drawing d = new Drawing();
        // The stream is parsed inside the read callback, and checked exceptions are wrapped so
        // they can leave the lambda; the result is checked with assertOk before anything is drawn.
        DS.read(pool, drawing.getFile(), o -> {
            try {
                d.readFromStream(o);
            } catch (Exception e) {
                throw new de.brilaro.core.io.IOException(e);
            }
            return Result.none();
        }).assertOk();


        float[] values = new float[9];
        drawing.getDrawingMatrix(values);
        IMatrix matrix = canvas.getGraphics().createMatrix();
        matrix.setValues(values);

        canvas.save();
        try {
            canvas.scale(scale, scale);
            canvas.concat(matrix);

            // Under scale·inner·m, with m = inner^-1·drawing^-1·leadArea, the clip rectangle below
            // is given in the lead area's own unrotated coordinates.
            if (leadArea != null) {
                // Kept so the clip can be set in lead-area space and the drawing still be painted
                // with only scale and inner matrix.
                IMatrix canvasMatrix = canvas.getMatrix();
                IMatrix m = getLeadAreaMatrix(canvas.getGraphics(), drawing, matrix, leadArea);
                canvas.concat(m);
                // The cast below needs the canvas to be the skia Canvas whenever a lead area is
                // passed, because the clip with an operation and antialias flag is called on that
                // type.
                float[] clippingBorders = getClippingBorders(leadArea.getRotation());
                ((Canvas) canvas).clipRect(-clippingBorders[0],
                        -clippingBorders[1],
                        round(leadArea.getWidth()) + clippingBorders[2],
                        round(leadArea.getHeight()) + clippingBorders[3],
                        IRegion.Op.INTERSECT, true);
                // Resetting the matrix leaves the clip in place, so the drawing is painted in its
                // own space but limited to the lead-area rectangle plus borders.
                canvas.setMatrix(canvasMatrix);
            }
            d.draw(canvas);
        } finally {
            // Undoes scale, matrix and clip even if reading or drawing throws.
            canvas.restore();
        }
    }

    public IMatrix getOuterMatrix(IGraphics g, RObject o) {
        // A missing object yields the identity, leaving coordinates unchanged.
        if (o == null) return g.createMatrix();

        IMatrix result = g.createMatrix();
        // Together with the next two lines this builds T(centre)·R·T(-half size), a rotation about
        // the box centre placed at its truncated left and top.
        result.preTranslate(round(o.getLeft()) + round(o.getWidth()) / 2f, round(o.getTop()) + round(o.getHeight()) / 2f);
        result.preRotate(o.getRotation());
        result.preTranslate(-(round(o.getWidth()) / 2f), -(round(o.getHeight()) / 2f));
        return result;
    }

    IMatrix getLeadAreaMatrix(IGraphics g, RDrawing drawing, IMatrix inner, RObject leadArea) {
        IMatrix tempMatrix;
        IMatrix innerMatrix = inner;

        IMatrix drawingMatrix = getOuterMatrix(g, drawing);
        IMatrix leadAreaMatrix = getOuterMatrix(g, leadArea);
        // Starts from the identity in double precision; the two inverses and the lead-area
        // placement are multiplied onto it in order, giving inner^-1·drawing^-1·leadArea.
        double[] result = new double[]{1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0};

        //We're inverting the drawing matrix. This way we get coordinates that
        //are absolute to the drawing object.
        tempMatrix = innerMatrix;                   //inner drawing matrix
        tempMatrix.invert(tempMatrix);
        matrixMultD(result, tempMatrix);                // * inner^-1

        tempMatrix = drawingMatrix;                 //drawing transform matrix
        tempMatrix.invert(tempMatrix);
        matrixMultD(result, tempMatrix);                // * drawing^-1

        matrixMultD(result, leadAreaMatrix);            // * lead area

        IMatrix m = g.createMatrix();
        float[] r = new float[9];
        matrixDF(result, r);
        m.setValues(r);
        return m;
    }

    protected void matrixMultD(double[] result, IMatrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // Products go to temp first because result is both an input and the output of this
        // row-major result = result × matrix.
        double[] temp = new double[9];
        temp[0] = (result[0] * v[0]) + (result[1] * v[3]) + (result[2] * v[6]);
        temp[1] = (result[0] * v[1]) + (result[1] * v[4]) + (result[2] * v[7]);
        temp[2] = (result[0] * v[2]) + (result[1] * v[5]) + (result[2] * v[8]);
        temp[3] = (result[3] * v[0]) + (result[4] * v[3]) + (result[5] * v[6]);
        temp[4] = (result[3] * v[1]) + (result[4] * v[4]) + (result[5] * v[7]);
        temp[5] = (result[3] * v[2]) + (result[4] * v[5]) + (result[5] * v[8]);
        temp[6] = (result[6] * v[0]) + (result[7] * v[3]) + (result[8] * v[6]);
        temp[7] = (result[6] * v[1]) + (result[7] * v[4]) + (result[8] * v[7]);
        temp[8] = (result[6] * v[2]) + (result[7] * v[5]) + (result[8] * v[8]);
        for (int i = 0; i < 9; i++) {
            result[i] = temp[i];
        }
    }

    protected void matrixDF(double[] s, float[] t) {
        for (int i = 0; i < 9; i++) {
            t[i] = (float) (s[i]);
        }
    }

    /**
     * Truncates toward zero by the int cast, so 3.7 gives 3 and -3.7 gives -3.
     */
    static float round(float a) {
        return (int) a;
    }

}
