package de.brilaro.cewe.book.layout.imp;

import java.util.ArrayList;
import java.util.List;

/**
 * The meta data the image evaluator collects for one photo.
 */
public class ImageMeta implements de.brilaro.cewe.book.layout.ImageMeta {

	private Area area;
	private final List<Area> areasOfInterest = new ArrayList<Area>();

	public void setArea(Area area) {
		this.area = area;
	}

	@Override
	public Area getArea() {
		return area;
	}

	public void addAreaOfInterest(Area a) {
		areasOfInterest.add(a);
	}

	@Override
	public Area getAreaOfInterest() {
		if (areasOfInterest.isEmpty()) {
			return null;
		}
		int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
		for (Area a : areasOfInterest) {
			x = Math.min(x, a.x());
			y = Math.min(y, a.y());
			x2 = Math.max(x2, a.x2());
			y2 = Math.max(y2, a.y2());
		}
		return new SimpleAreaOfInterest(x, y, x2, y2);
	}
}
