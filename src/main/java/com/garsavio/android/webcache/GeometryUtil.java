/*
 * Integer geometry helpers for interacting with web elements. They compute the per-axis offset
 * that moves one rectangle onto another, clamp such offsets to content size, and derive click
 * points from anchor names through AnchorPoint.
 */
package com.garsavio.android.webcache;

import com.garsavio.android.helpers.AnchorPoint;
import com.garsavio.android.helpers.Bounds;

public class GeometryUtil {

    /**
     * Returns 0 when the first span already lies inside the second, or, without forceMove, when
     * the second lies inside the first. Otherwise a shorter first span takes p1 minus p2, replaced
     * by the end difference if that is positive; a longer one takes the end difference. Example:
     * p1=0, s1=10, p2=5, s2=20 gives an overlap of 5, and the result is 0-5=-5.
     */
    private static int computeOverlap(int p1, int s1, int p2, int s2, boolean forceMove) {
        int offset = 0;
        int p1end = p1 + s1;
        int p2end = p2 + s2;
        int intersectionSpan = Math.min(p1end, p2end) - Math.max(p1, p2);
        intersectionSpan = Math.max(0, intersectionSpan);
        if (intersectionSpan < s1 && (forceMove || intersectionSpan < s2)) {
            boolean canMoveL = s1 < s2;
            if (canMoveL) {
                offset = p1 - p2;
                if (offset > 0) offset = p1end - p2end;
            } else {
                offset = p1end - p2end;
                if (offset > 0 || forceMove) offset = p1 - p2;
            }
        }
        return offset;
    }

    /**
     * Builds a 10 by 10 square centred on the named anchor point of bounds.
     */
    static Bounds createTouchArea(Bounds bounds, String anchorName) {
        AnchorPoint anchor = (new AnchorPoint(bounds, anchorName));
        return new Bounds(anchor.getX() - 5, anchor.getY() - 5, 10, 10);
    }

    public static int[] computeOffset(Bounds fromBounds, Bounds toBounds, boolean forceMove) {
        return new int[]{
                computeOverlap((int) toBounds.x, (int) toBounds.width, (int) fromBounds.x, (int) fromBounds.width, forceMove),
                computeOverlap((int) toBounds.y, (int) toBounds.height, (int) fromBounds.y, (int) fromBounds.height, forceMove),
        };
    }

    /**
     * Raises a negative offset just enough that content size plus offset is not below zero; the
     * array is changed in place. Example: width 100 with offset -130 gives an extent of -30, so
     * the offset becomes -100.
     */
    static int[] clampOffset(int[] offset, int contentWidth, int contentHeight) {
        int extentX = contentWidth + offset[0];
        if (extentX < 0) {
            offset[0] = offset[0] - extentX;
        }
        int extentY = contentHeight + offset[1];
        if (extentY < 0) {
            offset[1] = offset[1] - extentY;
        }
        return offset;
    }

    static int[] getCenterPoint(Bounds bounds, String anchor) {
        AnchorPoint pt = new AnchorPoint(bounds, anchor);
        return new int[]{(int) pt.getX(), (int) pt.getY()};
    }

}
