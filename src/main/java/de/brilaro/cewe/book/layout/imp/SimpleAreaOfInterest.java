package de.brilaro.cewe.book.layout.imp;

/**
 * An area of a photo that a layout should keep visible, e.g. around a face.
 */
public class SimpleAreaOfInterest extends SimpleArea {

	public SimpleAreaOfInterest(int x, int y, int x2, int y2) {
		super(x, y, x2, y2);
	}
}
