/*
 * An axis-aligned rectangle in float coordinates, held as a top-left corner (x, y) plus width and
 * height. Corners are derived as x+width and y+height, and toRect maps them to left, top, right
 * and bottom. The position helpers return zero-size Bounds that mark points at fixed fractions
 * inside the box. intersect builds a result only after overlaps confirms one exists. scale,
 * translate and inflate change this object in place.
 */
package com.garsavio.android.helpers;

import android.graphics.Rect;

public class Bounds {
	public float x;
	public float y;
	public float height;
	public float width;

	public void scale(float scale) {
		y *= scale;
		x *= scale;
		height *= scale;
		width *= scale;
	}

	public String formatAsString() {
		return (int) x + "," + (int) y + "," + (int) width + "," + (int) height;
	}

	/**
	 * Inflates b, not this, in place and returns that same object, so this instance is left
	 * unchanged.
	 */
	public Bounds inflateInto(Bounds b, float amountX, float amountY) {
		b.inflate(amountX, amountY);
		return b;
	}

	public float centerX() {
		return x + width / 2;
	}

	public float centerY() {
		return y + height / 2;
	}

	public Bounds center() {
		return pointAt(0.5f, 0.5f);
	}

	/**
	 * The edge points sit at 10% and 90% of the size, not on the edges themselves. For example,
	 * x=0 and width=200 give x=20 here.
	 */
	public Bounds leftMiddle() {
		return pointAt(0.1f, 0.5f);
	}

	public Bounds rightMiddle() {
		return pointAt(0.9f, 0.5f);
	}

	public Bounds topMiddle() {
		return pointAt(0.5f, 0.1f);
	}

	public Bounds topLeft() {
		return pointAt(0.1f, 0.1f);
	}

	public Bounds topRight() {
		return pointAt(0.9f, 0.1f);
	}

	public Bounds bottomLeft() {
		return pointAt(0.1f, 0.9f);
	}

	public Bounds bottomMiddle() {
		return pointAt(0.5f, 0.9f);
	}

	public Bounds bottomRight() {
		return pointAt(0.9f, 0.9f);
	}

	public float area() {
		return height * width;
	}

	public Rect toRect() {
		// Each value is truncated before adding. For example, x=1.7 and width=2.6 give left 1 and
		// right 3, not 4.
		return new Rect((int) x, (int) y, (int) x + (int) width, (int) y + (int) height);
	}

	public float distanceTo(Bounds b) {
		// This measures between the top-left corners only, so width and height play no part.
		return (float) Math.sqrt(Math.pow(y - b.y, 2) + Math.pow(x - b.x, 2));
	}

	public boolean contains(Bounds b) {
		return y <= b.y
				&& x <= b.x
				&& x + width >= b.x + b.width
				&& y + height >= b.y + b.height;
	}

	public void translate(float x, float y) {
		this.x += x;
		this.y += y;
	}

	//Returns true if the interior of rectangle intersects with the interior of this rectangle. 
	// Tangency is not counted as an overlap. 

	public boolean overlaps(Bounds r) {
		float tx1 = x, ty1 = y;
		float tx2 = tx1 + width;
		float ty2 = ty1 + height;

		float rx1 = r.x, ry1 = r.y;
		float rx2 = rx1 + r.width;
		float ry2 = ry1 + r.height;
		return tx1 < rx2 && tx2 > rx1 && ty1 < ry2 && ty2 > ry1;
	}

	private Bounds pointAt(float xf, float yf) {
		// Returns a zero-size Bounds at fraction (xf, yf) of the box. For example, x=10, width=100
		// and xf=0.9 give x=100.
		return new Bounds(x + width * xf, y + height * yf, 0, 0);
	}

	public Bounds(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.height = h;
		this.width = w;
	}

	public Bounds intersect(Bounds r) {
		if (overlaps(r)) {
			// intersection relies on an overlap existing, because disjoint boxes would give it a
			// negative width or height. Disjoint or edge-touching boxes therefore return null.
			return intersection(r);
		}
		return null;
	}

	private Bounds intersection(Bounds r) {
		float tx1 = x, ty1 = y;
		float tx2 = tx1 + width;
		float ty2 = ty1 + height;

		float rx1 = r.x, ry1 = r.y;
		float rx2 = rx1 + r.width;
		float ry2 = ry1 + r.height;

		// Clamps to the larger left/top and the smaller right/bottom. For example, this box
		// spanning 0..10 on x and r spanning 5..20 give 5..10.
		if (tx1 < rx1) {
			tx1 = rx1;
		}
		if (ty1 < ry1) {
			ty1 = ry1;
		}
		if (tx2 > rx2) {
			tx2 = rx2;
		}
		if (ty2 > ry2) {
			ty2 = ry2;
		}

		// Turns the clamped right and bottom back into width and height, which gives width 5 in
		// that example.
		tx2 -= tx1;
		ty2 -= ty1;
		return new Bounds(tx1, ty1, tx2, ty2);
	}

	//Returns true if the point x,y is contained inside the region.
	public boolean containsPoint(float x, float y) {
		// Unlike overlaps, edges count as inside, so a point exactly on the right or bottom edge
		// returns true.
		return this.x <= x && x <= this.x + this.width && this.y <= y && y <= this.y + this.height;
	}

	public void inflate(float x, float y) {
		// The box grows by x on both left and right, so width gains 2*x. Negative amounts shrink
		// it and can drive width below zero.
		this.x -= x;
		this.y -= y;
		this.width += 2 * x;
		this.height += 2 * y;
	}
}
