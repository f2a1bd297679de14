/*
 * Adjusts an image matrix so that the inner area's four corners, carried back through the inverted
 * matrix, lie inside the rectangle (0, 0, outSize). Any corner past an edge is removed by
 * translating the matrix. If a corner is still outside by more than the tolerance, the matrix is
 * scaled up in one-percent steps about the area centre and moved again, until every corner lies
 * inside. All methods share the scratch fields, so one instance must not be used from two threads
 * at once.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.wdg.android.AndroidGraphics;

public class UtilInnerMatrix {

    /**
     * This slack applies to the scale check only: with an outSize width of 100, a corner at x
     * 100.05 counts as inside and 100.2 as outside, so float error after a move does not trigger
     * more scaling.
     */
    private static final float INNER_MATRIX_INSIDE_TOLERANCE = 0.10f;
    /**
     * Scratch point shared by every method, including innerMatrixMoveInside, which overwrites it;
     * callers reload it before each mapping.
     */
    private float[] mTmpPointValues = new float[2];
    private final RectF mTmpRectF = new RectF();
    private final IMatrix mTmpMatrix1 = AndroidGraphics.getInstance().createMatrix();
    private final IMatrix mTmpMatrix2 = AndroidGraphics.getInstance().createMatrix();
    private final float[] mTmpMatrixValuesA = new float[9];


    public void fitMatrix(AreaImage pInnerImage, float[] matrixValues, Dimension outSize) {
        // Fits the given values, not the image's current matrix, against the image's area size and
        // writes the result into the image.
        mTmpMatrix1.setValues(matrixValues);
        fitMatrix(mTmpMatrix1, pInnerImage.getArea().getWidth(), pInnerImage.getArea().getHeight(), outSize);
        mTmpMatrix1.getValues(mTmpMatrixValuesA);
        pInnerImage.setImageMatrix(mTmpMatrixValuesA);
    }

    public void fitMatrix(AreaImage pInnerImage, Dimension outSize) {
        pInnerImage.setImageMatrix(fitMatrixR(pInnerImage, outSize));
    }

    /**
     * Returns the instance's own scratch array, so the next call on this instance overwrites the
     * result; copy it if it must be kept.
     */
    public float[] fitMatrixR(AreaImage pInnerImage, Dimension outSize) {
        pInnerImage.getImageMatrix(mTmpMatrixValuesA);
        mTmpMatrix1.setValues(mTmpMatrixValuesA);
        fitMatrix(mTmpMatrix1, pInnerImage.getArea().getWidth(), pInnerImage.getArea().getHeight(), outSize);
        mTmpMatrix1.getValues(mTmpMatrixValuesA);
        return mTmpMatrixValuesA;
    }

    public void fitMatrix(/*inout*/ IMatrix matrix, float innerWidth, float innerHeight, Dimension outSize) {
        // Without an outer size nothing is checked and the matrix is left as it was.
        if (outSize == null) {
            return;
        }
        mTmpRectF.set(0, 0, outSize.getWidth(), outSize.getHeight());
        // mTmpMatrix2 holds the inverse, which carries area points into the rectangle's space; it
        // is recomputed after every move because the matrix has changed.
        matrix.invert(mTmpMatrix2);
        mTmpPointValues[0] = 0;
        mTmpPointValues[1] = 0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if (innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
            matrix.invert(mTmpMatrix2);
        }
        mTmpPointValues[0] = innerWidth;
        mTmpPointValues[1] = 0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if (innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
            matrix.invert(mTmpMatrix2);
        }
        mTmpPointValues[0] = innerWidth;
        mTmpPointValues[1] = innerHeight;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if (innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
            matrix.invert(mTmpMatrix2);
        }
        mTmpPointValues[0] = 0;
        mTmpPointValues[1] = innerHeight;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if (innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
            matrix.invert(mTmpMatrix2);
        }
        // The first corner is checked again because moves for the later corners can push it back
        // out.
        mTmpPointValues[0] = 0;
        mTmpPointValues[1] = 0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1]);

        // Moves alone cannot fix an area larger than the rectangle. In that case the matrix is
        // grown by 1% about the area centre in area coordinates, and the corners are pushed inside
        // again, until all four are within the tolerance.
        if (innerMatrixCheckScale(matrix, innerWidth, innerHeight)) {
            while (innerMatrixCheckScale(matrix, innerWidth, innerHeight)) {
                matrix.postScale(1.01f, 1.01f, innerWidth / 2.f, innerHeight / 2.f);
                matrix.invert(mTmpMatrix2);
                mTmpPointValues[0] = 0;
                mTmpPointValues[1] = 0;
                mTmpMatrix2.mapPoints(mTmpPointValues);
                if (innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
                    matrix.invert(mTmpMatrix2);
                }
                mTmpPointValues[0] = innerWidth;
                mTmpPointValues[1] = 0;
                mTmpMatrix2.mapPoints(mTmpPointValues);
                if (innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
                    matrix.invert(mTmpMatrix2);
                }
                mTmpPointValues[0] = innerWidth;
                mTmpPointValues[1] = innerHeight;
                mTmpMatrix2.mapPoints(mTmpPointValues);
                if (innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
                    matrix.invert(mTmpMatrix2);
                }
                mTmpPointValues[0] = 0;
                mTmpPointValues[1] = innerHeight;
                mTmpMatrix2.mapPoints(mTmpPointValues);
                // No invert follows this last move because innerMatrixCheckScale inverts the
                // matrix itself at the start of the next test.
                innerMatrixMoveInside(matrix, mTmpRectF, mTmpPointValues[0], mTmpPointValues[1]);
            }
        }
    }

    /**
     * Moves one point, given in rectangle space, onto any edge it crosses. The overshoot, for
     * example pX - right, is turned into an area-space vector by mapVectors and applied with
     * postTranslate, which for an affine matrix lands the point exactly on that edge. Returns true
     * if the matrix changed, so the caller knows its inverse is stale.
     */
    private boolean innerMatrixMoveInside(IMatrix pMatrix, RectF pRect, float pX, float pY) {
        boolean changed = false;
        if (pX < pRect.left) {
            mTmpPointValues[0] = -pRect.left + pX;
            mTmpPointValues[1] = 0;
            pMatrix.mapVectors(mTmpPointValues);
            pMatrix.postTranslate(mTmpPointValues[0], mTmpPointValues[1]);
            changed = true;
        }
        if (pY < pRect.top) {
            mTmpPointValues[0] = 0;
            mTmpPointValues[1] = -pRect.top + pY;
            pMatrix.mapVectors(mTmpPointValues);
            pMatrix.postTranslate(mTmpPointValues[0], mTmpPointValues[1]);
            changed = true;
        }
        if (pX > pRect.right) {
            mTmpPointValues[0] = pX - pRect.right;
            mTmpPointValues[1] = 0;
            pMatrix.mapVectors(mTmpPointValues);
            pMatrix.postTranslate(mTmpPointValues[0], mTmpPointValues[1]);
            changed = true;
        }
        if (pY > pRect.bottom) {
            mTmpPointValues[0] = 0;
            mTmpPointValues[1] = pY - pRect.bottom;
            pMatrix.mapVectors(mTmpPointValues);
            pMatrix.postTranslate(mTmpPointValues[0], mTmpPointValues[1]);
            changed = true;
        }
        return changed;
    }

    /**
     * True if any area corner, carried through the inverse, lies outside the rectangle by more
     * than the tolerance; it reads mTmpRectF, so fitMatrix must set that first.
     */
    private boolean innerMatrixCheckScale(IMatrix pMatrix, float innerWidth, float innerHeight) {
        pMatrix.invert(mTmpMatrix2);
        mTmpPointValues[0] = 0;
        mTmpPointValues[1] = 0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if (isOutside(mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
            return true;
        }
        mTmpPointValues[0] = innerWidth;
        mTmpPointValues[1] = 0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if (isOutside(mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
            return true;
        }
        mTmpPointValues[0] = innerWidth;
        mTmpPointValues[1] = innerHeight;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if (isOutside(mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
            return true;
        }
        mTmpPointValues[0] = 0;
        mTmpPointValues[1] = innerHeight;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if (isOutside(mTmpRectF, mTmpPointValues[0], mTmpPointValues[1])) {
            return true;
        }
        return false;
    }

    private boolean isOutside(RectF pRect, float pX, float pY) {
        if (pX < pRect.left - INNER_MATRIX_INSIDE_TOLERANCE) {
            return true;
        }
        if (pY < pRect.top - INNER_MATRIX_INSIDE_TOLERANCE) {
            return true;
        }
        if (pX > pRect.right + INNER_MATRIX_INSIDE_TOLERANCE) {
            return true;
        }
        if (pY > pRect.bottom + INNER_MATRIX_INSIDE_TOLERANCE) {
            return true;
        }
        return false;
    }


}
