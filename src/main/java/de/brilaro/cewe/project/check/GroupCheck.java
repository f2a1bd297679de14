package de.brilaro.cewe.project.check;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.project.check.issues.AreaEmptyIssue;
import de.brilaro.cewe.project.check.issues.PageEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ForkedCollector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class GroupCheck
{
	/**
	 * Get all user areas which should be checked by an empty area check.
	 *
	 * @param group The group the area must belong to.
	 * @return All user areas of the group, which should be checked by an empty area check.
	 */
	private static List<Area> getCheckAreas(Group group)
	{
		// SVG areas are never checked here, so they are never reported as empty.
		return Collections.filter(group.getSortedAreas(), area -> UtilArea.isUserArea(area) && area.getType() != AreaType.SVG);
	}

	private static List<Plane> getCheckPlanes(Group group)
	{
		// The cover is checked against its single page cut only.
		if (group.getId() == GroupId.Cover)
		{
			return Collections.asList(group.getPlane(PlaneType.SinglePageCut));
		}

		List<Plane> checkPlanes = new ArrayList<>();
		PlaneType[] splitPlaneTypes = new PlaneType[]{ PlaneType.LeftPageCut, PlaneType.RightPageCut };
		for (PlaneType planeType: splitPlaneTypes)
		{
			if (group.hasPlane(planeType))
			{
				checkPlanes.add(group.getPlane(planeType));
			}
		}
		// With a spawn plane, only the cut planes containing the spawn's center point are kept. A
		// spawn centered on the right page leaves just the right page cut.
		if (group.hasPlane(PlaneType.Spawn))
		{
			RectF spawnRect = group.getPlane(PlaneType.Spawn).getInset().asRectF();
			checkPlanes = Collections
					.filter(checkPlanes, plane -> plane.getInset().asRectF().contains(spawnRect.centerX(), spawnRect.centerY())); // Use the spawn center point.
		}
		// Falls back to the single page cut when no left/right cut exists or none contains the
		// spawn center.
		if (checkPlanes.isEmpty())
		{
			checkPlanes.add(group.getPlane(PlaneType.SinglePageCut));
		}
		return checkPlanes;
	}

	/**
	 * Get all planes, with which the area collides
	 *
	 * @param area   The target area
	 * @param planes All planes of the group
	 * @return All planes, with which the {@param area} has a collison relationship
	 */
	private static List<Plane> getAreaPlanes(Area area, List<Plane> planes)
	{
		return Collections.filter(planes, plane -> UtilArea.areaCollidesWithPlane(area, plane));
	}

	public static List<Plane> getAreaPlanes(Area area)
	{
		Group group = area.getParentGroup();
		List<Plane> planes = getCheckPlanes(group);
		return getAreaPlanes(area, planes);
	}


	public static void check(CheckContext context, ForkedCollector<Issue> collector, Group group, AtomicBoolean isAllowedToRemove)
	{
		//bei simplex cards werden die Interior-Gruppen nicht geprüft
		if(context.isCardSimplex())
		{
			// Simplex cards skip every group whose id name starts with "Interior".
			if(group.getId().toString().startsWith("Interior"))
			{
				return;
			}
		}

		List<Area> checkAreas = getCheckAreas(group);
		List<Plane> checkPlanes = getCheckPlanes(group);
		// Every plane starts out as empty. Each plane touched by a non-empty area is removed, and
		// the rest are reported as empty pages.
		Set<Plane> emptyPlanes = new LinkedHashSet<>(checkPlanes);

		for (Area area: checkAreas)
		{
			List<Plane> areaPlanes = getAreaPlanes(area, checkPlanes);
			// An area only counts as empty when all its entangled areas are empty too.
			if (UtilArea.isEmpty(area) &&UtilArea.areAllEntangledAreasEmpty(area))
			{
				collector.add(new AreaEmptyIssue(area, areaPlanes, UtilArea.hasVisibleBorder(area)));
			}
			else
			{
				emptyPlanes.removeAll(areaPlanes);
				// Only ever cleared here; the caller sets the initial value.
				isAllowedToRemove.set(false);
			}
			// Image and video checks run for every area, empty or not.
			AreaCheck.check(context,collector,areaPlanes,area);
		}

		for (Plane plane: emptyPlanes)
		{
			collector.add(new PageEmptyIssue(group, plane));
		}
	}
}
