package com.garsavio.bitmap;

import android.graphics.Rect;

/**
 * Holds either an absolute pixel count or a fraction of one side of the bounds. Only one of pixels
 * and percent is meaningful, chosen by isAbsolute.
 */
public class Distance {

	private int pixels;
	private double percent;
	private boolean isAbsolute;

	final static double ANGLE_270 = 270f;
	final static double ANGLE_90 = 90f;

	/**
	 * Returns the specified dimension depending on the angle
	 * e.g. width for an angle going from east to west, and height for one going from north to south
	 * 
	 * @param bounds The Rectangle that the dimension should be taken from
	 * @param angle  The angle that the vector is pointing to
	 * @return Can be width or height, depending on the angle
	 */
	private int getDimension(Rect bounds, double angle) {
		boolean northSouth;
		// Angles in (45, 135] and (225, 315] take the height; all others, including 0, 180 and
		// negative values, take the width. For example, 90 gives height and 180 gives width.
		northSouth = (225.0 < angle && angle <= 315.0) || (45.0 < angle && angle <= 135.0);
		return northSouth ? bounds.height() : bounds.width();
	}

	/**
	 * Parses a given value string and returns a new Distance instance.s
	 * 
	 * @param value The value as string which should be parsed.
	 * @return The new instance of Distance
	 * @throws Exception When the value can't be parsed.
	 */
	public static Distance parse(String value) {
		return parseValue(value);
	}

	/**
	 * Parses a given value string and returns a new Distance instance.
	 * 
	 * @param value The value as string which should be parsed.
	 */
	private static Distance parseValue(String value) {

		Double valueDB = 0.0;
		int valueIN = 0;

		// Integer parsing wins. "50" becomes an absolute pixel distance, while "0.5" fails as an
		// int and becomes a relative one.
		Integer i = tryParseInt(value);
		Double d = tryParseDouble(value);

		if (i != null)
			valueIN = i;
		else if (d != null)
			valueDB = d;
		else
			throw sneakyThrow(new Exception("Cannot parse Distance from given string " + value));

		if (i != null)
			return new Distance(valueIN);

		return new Distance(valueDB);
	}

	private static Integer tryParseInt(String value) {
		try {
			return Integer.parseInt(value);

		} catch (Exception e) {
			return null;
		}
	}

	private static Double tryParseDouble(String value) {
		try {
			return Double.parseDouble(value);

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * For example, percent 0.5 on bounds 200 wide at angle 0 gives 100. The cast truncates toward
	 * zero.
	 */
	public int toPixels(Rect bounds, double angle) {
		if (isAbsolute) {
			return pixels;

		} else {
			// Determine which side should be taken to calculate pixels from percent
			return (int) (getDimension(bounds, angle) * percent);
		}
	}

	private Distance(int pixels) {
		this.pixels = pixels;
		percent = 0;
		isAbsolute = true;
	}

	private Distance(double percent) {
		this.percent = percent;
		pixels = 0;
		isAbsolute = false;
	}

	public int getPixels() {
		return pixels;
	}

	public double getPercent() {
		return percent;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the checked exception propagates unchanged. The RuntimeException
		// return type only lets callers write throw.
		throw (T) thrown;
	}
}
