/*
 * Mutable point holding double coordinates but exposing them as float through getX and getY.
 * Changes go through translate or transform, which apply a 2x3 affine matrix in place; rotation
 * about a centre is built from translate, rotate about the origin, translate back.
 */
package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Point;
import de.torviria.xsvg.ViewportRotation;

import java.io.Serializable;

/**
 * Not threadsafe!
 */
public class DefaultPoint implements Point, Cloneable, Serializable {
	private static final long serialVersionUID = -2314299990299869575L;
	private double x;
	private double y;

	@Override
	public DefaultPoint clone() {
		return new DefaultPoint(this);
	}

	@Override
	public int hashCode() {
		long bitsX = Double.doubleToLongBits(x);
		long bitsY = Double.doubleToLongBits(y);
		// Each 64-bit pattern is folded to 32 bits by XOR of its halves before the two are
		// combined.
		return ((int) (bitsX ^ (bitsX >>> 32))) ^ ((int) ((bitsY >>> 32) ^ bitsY));
	}

	/**
	 * Create a new instance using the given values
	 * 
	 * @param x
	 * @param y
	 */
	public DefaultPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public DefaultPoint(Point p) {
		this.x = p.getX();
		this.y = p.getY();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Point)) {
			return false;
		}
		Point other = (Point) obj;
		if (other instanceof DefaultPoint) {
			return x == ((DefaultPoint) other).x && y == ((DefaultPoint) other).y;
		}
		if (x != other.getX() || y != other.getY()) {
			return false;
		}
		return true;
	}

	@Override
	public int getRoundedX() {
		return getRounded(x);
	}

	@Override
	public int getRoundedY() {
		return getRounded(y);
	}

	@Override
	public float getX() {
		return (float) x;
	}

	@Override
	public float getY() {
		return (float) y;
	}

	/*
	 * Dreht Punkt um 0/0.
	 */
	public void rotate(double degrees) {
		double rad = degrees / 180 * Math.PI;
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		// At 90 degrees this maps (1, 0) to (0, 1), up to floating-point error in the cosine.
		transform(new double[] { cos, -sin, 0, sin, cos, 0 });
	}

	public final void rotate(double angle, double cx, double cy) {
		// The order matters: shifting the centre to the origin first makes the rotation turn
		// around (cx, cy) instead of (0, 0).
		translate(-cx, -cy);
		rotate(angle);
		translate(cx, cy);
	}

	public final void rotate(SVGRotation rotation) {
		rotate(rotation.getAngle(), rotation.getCenter().getX(), rotation
				.getCenter().getY());
	}

	/**
	 * So, dass Skalierung schnell platziert werden kann, Achsenparallel, aber
	 * Verschiedenmaßstäblich
	 */
	public void scale(double sx, double sy) {
		transform(new double[] { sx, 0, 0, 0, sy, 0 });
	}

	@Override
	public String toString() {
		return String.format("(%f, %f)", x, y);
	}

	/**
	 * The matrix is read row-wise as {a, b, c, d, e, f} with x' = a·x + b·y + c and y' = d·x + e·y
	 * + f; the old x is saved because y still needs it after x is overwritten.
	 */
	public void transform(double[] m) {
		double oldX = x;
		double oldY = y;
		x = m[0] * oldX + m[1] * oldY + m[2];
		y = m[3] * oldX + m[4] * oldY + m[5];

	}

	public void translate(double dx, double dy) {
		x += dx;
		y += dy;
	}

	
	/**
	 * CLOCKWISE maps (2,3) to (3,-2) and COUNTERCLOCKWISE maps it to (-3,2). HALF negates both x and y.
	 */
	public void adjustForViewportRotation(ViewportRotation rotation) {
		double oldX = x;
		double newX = x;
		double newY = y;
		double oldY = y;
		switch (rotation) {
		case CLOCKWISE:
			newX = oldY;
			newY = -oldX;
			break;
		case NORMAL:
			break;
		case HALF:
			newX = -oldX;
			newY = -oldY;
			break;
		case COUNTERCLOCKWISE:
			newX = -oldY;
			newY = oldX;
			break;
		default:
			break;
		}
		this.x = newX;
		this.y = newY;
	}
	
	/**
	 * Halves always go up, so 2.5 gives 3 and -2.5 gives -2.
	 */
	private static int getRounded(double value) {
		// Adding .5 and taking the floor rounds half up for negatives too: -1.7 gives -2, as
		// Math.round does.
		return (int) Math.floor(value + .5);
	}

	
}
