package de.brilaro.cewe.book.layout;

/**
 * What the auto layout knows of a photo: its bounds and, when faces were found, the area that
 * should stay visible.
 */
public interface ImageMeta {

	/**
	 * A rectangle in image pixels, x/y inclusive, x2/y2 exclusive.
	 */
	interface Area {
		int x();

		int y();

		int x2();

		int y2();

		/**
		 * Width divided by height.
		 */
		default float aspect() {
			int h = y2() - y();
			return h == 0 ? 0 : (x2() - x()) / (float) h;
		}
	}

	/**
	 * The bounds of the (rotated) image.
	 */
	Area getArea();

	/**
	 * The union of all areas of interest, or null when there is none.
	 */
	Area getAreaOfInterest();
}
