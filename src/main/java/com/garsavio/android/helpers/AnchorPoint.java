/*
 * Holds one point, stored as a zero-size Bounds, built either from a touch event or from an anchor
 * text resolved against an element's bounds. The text is either a named position such as Center or
 * UpperLeft, matched without case, or two numbers joined by a semicolon. If either number has a
 * dot, both are fractions of width and height; otherwise both are whole-pixel offsets from the
 * bounds' origin. Text that cannot be read is logged and falls back to the centre.
 * toCoordinateString writes the point as truncated integers, which parse back in the offset form.
 */
package com.garsavio.android.helpers;

import android.view.MotionEvent;

public class AnchorPoint {

    public static final String ANCHOR_LOWER_LEFT = "LowerLeft";
    public static final String ANCHOR_LOWER_RIGHT = "LowerRight";
    public static final String ANCHOR_UPPER_LEFT = "UpperLeft";
    public static final String ANCHOR_UPPER_RIGHT = "UpperRight";
    public static final String ANCHOR_LOWER_CENTER = "LowerCenter";
    public static final String ANCHOR_UPPER_CENTER = "UpperCenter";
    public static final String ANCHOR_CENTER_LEFT = "CenterLeft";
    public static final String ANCHOR_CENTER_RIGHT = "CenterRight";
    public static final String ANCHOR_CENTER = "Center";
    private static final String PAIR_SEPARATOR = ";";
    private static final String DECIMAL_POINT = ".";

    Bounds coordinates;

    /**
     * Uses the event's view-local getX/getY, not raw screen coordinates.
     */
    public AnchorPoint(MotionEvent event) {
        coordinates = new Bounds(event.getX(), event.getY(), 0, 0);
    }

	/**
	 * Turns the raw screen position into one relative to bounds by subtracting the bounds' origin;
	 * null bounds act as origin 0,0, so the raw position is kept. Example: raw 300,500 with bounds
	 * at 100,400 gives 200,100.
	 */
	public AnchorPoint(MotionEvent event, Bounds bounds) {
		if (bounds == null) {
			bounds = new Bounds(0, 0, 0, 0);
		}
		coordinates = new Bounds(
			event.getRawX() - bounds.x,
			event.getRawY() - bounds.y,
			0,
			0
		);
	}

    public AnchorPoint(Bounds bounds, String anchorString) {
        coordinates = parseCoordinates(bounds, anchorString);
    }
	
	/**
	 * Example: bounds x=100, y=200, width=80, height=40 with scales 0.5 and 1.0 give the point
	 * 140,240.
	 */
	private Bounds relativePoint(Bounds bounds, float xScale, float yScale) {
        return new Bounds(
            bounds.x + bounds.width * xScale, // x
            bounds.y + bounds.height * yScale, // y
            0, // width (dummy)
            0 // height (dummy)
        );
	}
	
	private Bounds offsetPoint(Bounds bounds, int xOffset, int yOffset) {
		if (bounds == null) {
			bounds = new Bounds(0, 0, 0, 0);
		}
		return new Bounds(
			bounds.x + xOffset,
			bounds.y + yOffset,
			0,
			0
		);
    }

  private Bounds parseCoordinates(Bounds bounds, String coordinateSpec) {
        if(coordinateSpec.contains(PAIR_SEPARATOR)) {
            String[] parts = coordinateSpec.split(PAIR_SEPARATOR);
            if(parts.length == 2) {
                // One dot switches both parts to fractions, so 0.5;1 means half width and full
                // height, while 10;20 means 10,20 pixels from the origin. Text such as 1;2;3, or
                // 5; (split drops the trailing empty part), reaches the centre fallback. A part
                // that is not a number throws NumberFormatException out of the constructor.
                if(parts[0].contains(DECIMAL_POINT) || parts[1].contains(DECIMAL_POINT)) {
                    // Relative Anchoring
                    float x = Float.parseFloat(parts[0]);
                    float y = Float.parseFloat(parts[1]);
                    return relativePoint(bounds, x, y);
                } else {
                    // Absolute Offset
                    int x = Integer.parseInt(parts[0]);
                    int y = Integer.parseInt(parts[1]);
                    return offsetPoint(bounds, x, y);
                }
            }
        } else {
            Bounds namedPoint = anchorByName(bounds, coordinateSpec);
            if (namedPoint != null)
                return namedPoint;
        }
  
        ReplayLogger.logMessage("Could not read coordinates (" + coordinateSpec + ")");	
        return bounds.center();
    } 

    private Bounds anchorByName(Bounds bounds, String anchorName) {
        if(ANCHOR_CENTER.equalsIgnoreCase(anchorName)) {
            return bounds.center();
        } else if(ANCHOR_CENTER_LEFT.equalsIgnoreCase(anchorName)) {
            return bounds.leftMiddle();
        } else if(ANCHOR_CENTER_RIGHT.equalsIgnoreCase(anchorName)) {
            return bounds.rightMiddle();
        } else if(ANCHOR_LOWER_CENTER.equalsIgnoreCase(anchorName)) {
            return bounds.bottomMiddle();
        } else if(ANCHOR_LOWER_LEFT.equalsIgnoreCase(anchorName)) {
            return bounds.bottomLeft();
        } else if(ANCHOR_LOWER_RIGHT.equalsIgnoreCase(anchorName)) {
            return bounds.bottomRight();
        } else if(ANCHOR_UPPER_CENTER.equalsIgnoreCase(anchorName)) {
            return bounds.topMiddle();
        } else if(ANCHOR_UPPER_LEFT.equalsIgnoreCase(anchorName)) {
            return bounds.topLeft();
        } else if(ANCHOR_UPPER_RIGHT.equalsIgnoreCase(anchorName)) {
            return bounds.topRight();
        }
        return null;
    }
	
	public Bounds getCoordinates() {
		return coordinates;
	}

	public float getX() {
        return coordinates.x;
    }
	
    public float getY() {
        return coordinates.y;
    }

    public String toCoordinateString() {
        return (int)coordinates.x + PAIR_SEPARATOR + (int)coordinates.y;
    }

}
