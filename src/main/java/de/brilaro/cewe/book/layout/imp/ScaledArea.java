package de.brilaro.cewe.book.layout.imp;

import de.brilaro.cewe.book.layout.ImageMeta;

/**
 * An area grown (or shrunk) around its centre by a factor per axis; a face scaled by 1.5 x 2
 * takes in hair and shoulders.
 */
public class ScaledArea implements ImageMeta.Area {

	private final int x, y, x2, y2;

	public ScaledArea(ImageMeta.Area area, float scaleX, float scaleY) {
		float cx = (area.x() + area.x2()) / 2f;
		float cy = (area.y() + area.y2()) / 2f;
		float hw = (area.x2() - area.x()) * scaleX / 2f;
		float hh = (area.y2() - area.y()) * scaleY / 2f;
		x = Math.round(cx - hw);
		x2 = Math.round(cx + hw);
		y = Math.round(cy - hh);
		y2 = Math.round(cy + hh);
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
