package de.brilaro.cewe.book.layout.imp;

import de.brilaro.cewe.book.layout.ImageMeta;

/**
 * A fixed rectangle.
 */
public class SimpleArea implements ImageMeta.Area {

	private final int x, y, x2, y2;

	public SimpleArea(int x, int y, int x2, int y2) {
		this.x = x;
		this.y = y;
		this.x2 = x2;
		this.y2 = y2;
	}

	@Override
	public int x() {
		return x;
	}

	@Override
	public int y() {
		return y;
	}

	@Override
	public int x2() {
		return x2;
	}

	@Override
	public int y2() {
		return y2;
	}
}
