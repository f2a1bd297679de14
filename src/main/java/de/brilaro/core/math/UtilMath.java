package de.brilaro.core.math;

public final class UtilMath {

    private UtilMath() {
    }

    /**
     * @return the largest scale at which a w x h box fits into a maxW x maxH box
     */
    public static float fitInside(float w, float h, float maxW, float maxH) {
        return Math.min(maxW / w, maxH / h);
    }

    /**
     * Tests two convex quadrilaterals (e.g. rotated rectangles) for overlap by separating axes.
     *
     * @param a corners x0, y0, x1, y1 ... in order around the shape
     * @param b corners x0, y0, x1, y1 ... in order around the shape
     * @return true if they overlap or touch
     */
    public static boolean areRectsColliding(float[] a, float[] b) {
        return !hasSeparatingAxis(a, b) && !hasSeparatingAxis(b, a);
    }

    private static boolean hasSeparatingAxis(float[] p, float[] q) {
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // normal of the edge i -> j
            float nx = p[2 * j + 1] - p[2 * i + 1];
            float ny = p[2 * i] - p[2 * j];
            float[] rp = project(p, nx, ny);
            float[] rq = project(q, nx, ny);
            if (rp[1] < rq[0] || rq[1] < rp[0]) {
                return true;
            }
        }
        return false;
    }

    private static float[] project(float[] pts, float nx, float ny) {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int i = 0; i + 1 < pts.length; i += 2) {
            float d = pts[i] * nx + pts[i + 1] * ny;
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return new float[]{min, max};
    }
}
