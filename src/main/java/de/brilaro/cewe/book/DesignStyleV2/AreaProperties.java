package de.brilaro.cewe.book.DesignStyleV2;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.designstyle.V2.model.AreaTypeEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Borders;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.List;

import std.datasource.DataSourcePool;

/**
 * Applies a design style's rules to single areas: the borders of image, text and clipart areas,
 * taken in turn from the ruleset's border lists.
 */
public class AreaProperties {

	/**
	 * What applying needs beside the rules: the project's data sources.
	 */
	public static class AreaPropertiesRuntimeData {
		private final DataSourcePool mPool;

		public AreaPropertiesRuntimeData(DataSourcePool pool) {
			mPool = pool;
		}

		public DataSourcePool getPool() {
			return mPool;
		}
	}

	/**
	 * The page (bleed plane) of its group the area's centre lies on: left or right page, the
	 * spine, or null when it lies on none.
	 */
	public static PlaneType getAreaPlaneType(Area area) {
		Group g = area.getParentGroup();
		if (g == null) {
			return null;
		}
		float cx = area.getLeft() + area.getWidth() / 2f;
		float cy = area.getTop() + area.getHeight() / 2f;
		for (PlaneType t : new PlaneType[]{PlaneType.LeftPageBleed, PlaneType.RightPageBleed, PlaneType.CoverSpineBleed}) {
			Plane p = g.getPlane(t);
			if (p != null) {
				RectF r = p.getInset().asRectF();
				if (r.contains(cx, cy)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Gives the area the border its ruleset names for the area's kind at the current count; a
	 * ruleset without borders for the kind leaves the area as it is.
	 */
	public static void applyAreaProperties(AreaPropertiesRuntimeData data, CWProjectBook project, Ruleset ruleset,
										   CounterState counterState, Area area) {
		if (ruleset == null || ruleset.getBorders() == null || !area.hasAbstraction(AreaBorder.class)) {
			return;
		}
		AreaTypeEnum kind = area.getType() == AreaType.Image ? AreaTypeEnum.IMAGE
				: area.getType() == AreaType.Html ? AreaTypeEnum.TEXT
				: area.getType() == AreaType.SVG ? AreaTypeEnum.CLIPART : null;
		if (kind == null) {
			return;
		}
		for (Borders borders : ruleset.getBorders()) {
			if (borders.getAreaType() != kind && borders.getAreaType() != AreaTypeEnum.ALL) {
				continue;
			}
			List<Borders.Border> list = borders.getBorderList();
			if (list == null || list.isEmpty()) {
				continue;
			}
			int n = counterState.getCounter(ruleset, borders.getIterate(), borders.getReset(), borders.getOrder(), area);
			Borders.Border b = list.get(n % list.size());
			AreaBorder ab = area.getAbstraction(AreaBorder.class);
			ab.setWidth(b.getWidth());
			if (b.getColor() != null) {
				ab.setColor(b.getColor().getColor());
			}
			return;
		}
	}
}
