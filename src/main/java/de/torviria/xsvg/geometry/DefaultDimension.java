/*
 * Mutable width and height pair in floating point. rotate, scale and addDimension change the
 * object in place and return it for chaining, so callers needing the original take clone first.
 * The rounded getters round half up via Math.round.
 */
package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.ViewportRotation;

import java.io.Serializable;

public class DefaultDimension implements Dimension, Cloneable, Serializable {

	private static final long serialVersionUID = 1694550549750437817L;

	private float width;
	private float height;

	@Override
	public DefaultDimension clone() {
		return new DefaultDimension(this);

	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Any Dimension compares equal when its width and height match exactly, whatever class it
		// is.
		if (o instanceof Dimension) {
			Dimension other = (Dimension) o;
			if (width != other.getWidth() || height != other.getHeight()) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(width) ^ Float.floatToIntBits(height);
	}

	/**
	 * Copy constructor. Makes a copy of the given <code>dimension</code>.
	 * 
	 * @param dimension
	 */
	public DefaultDimension(Dimension dimension) {
		width = dimension.getWidth();
		height = dimension.getHeight();
	}

	public DefaultDimension(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public DefaultDimension addDimension(DefaultDimension delta) {
		width += delta.width;
		height += delta.height;
		return this;
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public de.brilaro.core.graphics.Dimension getRoundedDimension() {
		return new de.brilaro.core.graphics.Dimension(getRoundedWidth(), getRoundedHeight());
	}

	@Override
	public int getRoundedHeight() {
		return Math.round(height);
	}

	@Override
	public int getRoundedWidth() {
		return Math.round(width);
	}

	@Override
	public float getWidth() {
		return width;
	}

	/**
	 * Multiples of 90 take the exact path: odd multiples such as 90 or 270 swap width and height,
	 * while 0 and 180 leave them unchanged; any other angle falls back to the bounding-box formula
	 * of rotate(double).
	 */
	public DefaultDimension rotate(ViewportRotation rotation) {
		int angle = rotation.getAngle();
		if (angle % 90 != 0) {
			return rotate(angle);
		}

		if (angle % 180 == 90) {
			// Dreht sich um Punkt(0,0), NICHT um Punkt(mW/2, mH/2)!
			float t = width;
			width = height;
			height = t;
		}
		return this;
	}

	/*
	 * Dreht Rechteck auf winkel um Punkt(0,0).
	 */
	public DefaultDimension rotate(double degrees) {
		// The result is the size of the axis-aligned box around the rotated rectangle; 100 by 50
		// at 30 degrees gives 100·0.866 + 50·0.5 ≈ 111.6 wide and 50·0.866 + 100·0.5 ≈ 93.3 high.
		double rad = degrees / 180 * Math.PI;

		// Größe kann aus Polarkoordinaten berechnet werden:
		double sinA = Math.abs(Math.sin(rad));
		double cosA = Math.abs(Math.cos(rad));

		// Größe wird skaliert (wg. Mitte bleibender Korrektur)
		float newWidth = (float) (width * cosA + height * sinA);
		float newHeight = (float) (height * cosA + width * sinA);

		width = newWidth;
		height = newHeight;
		return this;
	}

	public DefaultDimension scale(double factor) {
		width *= factor;
		height *= factor;
		return this;
	}

	public DefaultDimension scale(double factorWidth, double factorHeight) {
		width *= factorWidth;
		height *= factorHeight;
		return this;

	}

	public void setDimension(DefaultDimension dimension) {
		width = dimension.width;
		height = dimension.height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	@Override
	public String toString() {
		return String.format("[w: %f, h:%f]", width, height);
	}
}
