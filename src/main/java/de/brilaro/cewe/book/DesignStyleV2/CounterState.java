package de.brilaro.cewe.book.DesignStyleV2;

import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Counts, while a design style is applied page by page, how many double pages, pages (planes) and
 * areas have been filled, so the style's lists (backgrounds, borders ...) are iterated in turn. A
 * list's {@code iterate} attribute names what it counts ("page", "plane", "area"; plane when
 * absent), {@code reset} what restarts the count ("page", "plane"; never when absent), and
 * {@code order} "random" picks at random instead of in turn.
 */
public class CounterState {

	private int mPages;
	private int mPlanes;
	private int mAreas;
	private int mAreasOnPlane;
	private int mAreasOnPage;
	private int mPlanesOnPage;
	private final Map<String, Integer> mAreasByType = new HashMap<String, Integer>();
	private final Random mRandom = new Random();

	/**
	 * Counts every page before the given plane as filled, so applying starts there with the counts
	 * it would have had when the style was applied from the first page on.
	 */
	public void countTo(DesignStyleV2 designStyle, OrientationEnum orientation, ProjectDocument document, GroupId groupId,
						PlaneType planeType, Area area) throws ApplicationException {
		if (document == null) {
			throw new ApplicationException("no document");
		}
		for (Group g : document.getGroups()) {
			if (g.getId() == GroupId.Cover) {
				continue;
			}
			int c = g.getId().compareTo(groupId);
			if (c > 0) {
				break;
			}
			if (c == 0) {
				if (planeType == PlaneType.RightPageBleed && g.getPlane(PlaneType.LeftPageBleed) != null) {
					incrementByPlane(null, g.getId(), PlaneType.LeftPageBleed);
				}
				break;
			}
			for (PlaneType p : new PlaneType[]{PlaneType.LeftPageBleed, PlaneType.RightPageBleed}) {
				if (g.getPlane(p) != null) {
					incrementByPlane(null, g.getId(), p);
				}
			}
			incrementByPage(null, g.getId());
		}
	}

	public void incrementByArea(Ruleset ruleset, Area area) {
		mAreas++;
		mAreasOnPlane++;
		mAreasOnPage++;
		if (area != null && area.getType() != null) {
			String k = area.getType().name();
			Integer n = mAreasByType.get(k);
			mAreasByType.put(k, n == null ? 1 : n + 1);
		}
	}

	public void incrementByPlane(Ruleset ruleset, GroupId groupId, PlaneType planeType) {
		mPlanes++;
		mPlanesOnPage++;
		mAreasOnPlane = 0;
	}

	public void incrementByPage(Ruleset ruleset, GroupId groupId) {
		mPages++;
		mPlanesOnPage = 0;
		mAreasOnPage = 0;
	}

	/**
	 * The count a list with the given iterate/reset/order attributes uses now; for "area" and an
	 * area given, only the areas of that area's type count.
	 */
	public int getCounter(Ruleset ruleset, String iterate, String reset, String order, Area area) {
		int n;
		if ("area".equals(iterate)) {
			if ("plane".equals(reset)) {
				n = mAreasOnPlane;
			} else if ("page".equals(reset)) {
				n = mAreasOnPage;
			} else if (area != null && area.getType() != null) {
				Integer t = mAreasByType.get(area.getType().name());
				n = t == null ? 0 : t;
			} else {
				n = mAreas;
			}
		} else if ("page".equals(iterate)) {
			n = mPages;
		} else {
			n = "page".equals(reset) ? mPlanesOnPage : mPlanes;
		}
		if ("random".equals(order)) {
			return mRandom.nextInt(Integer.MAX_VALUE);
		}
		return n;
	}
}
