package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of the editor's areas, their entangled sets (a drawing and the area it was drawn on
 * share an AREA_SET_ENTANGLED marker) and their issue markers.
 */
public class AreaHelper
{
	private AreaHelper()
	{
	}

	/** A helper for the areas of the project's document. */
	public static AreaHelper CreateWithProject(CWProject<?> project)
	{
		return new AreaHelper();
	}

	/**
	 * Crops an image area's photo anew to fill the area, with the photo sizes the callbacks give.
	 */
	public UtilEditor.MatrixOperations createMatrixOperations(final ImagePreviewsCallbacks callbacks)
	{
		return new UtilEditor.MatrixOperations()
		{
			@Override
			public void resetMatrix(Area area)
			{
				AreaImage img = area.getAbstraction(AreaImage.class);
				if (img != null)
				{
					UtilWDYPPM.resetMatrixSafely(img, callbacks);
				}
			}
		};
	}

	/** A helper for areas of no project (e.g. prints, which have no page document). */
	public static AreaHelper CreateWithoutProject()
	{
		return new AreaHelper();
	}

	/**
	 * The other areas of the group that share one of the area's entangled sets, in z order.
	 */
	public List<Area> getAllEntangledAreas(Area area)
	{
		List<Area> r = new ArrayList<>();
		if (area == null || area.getParentGroup() == null)
		{
			return r;
		}
		Markers.MarkerSet<String> sets = area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED);
		if (sets.getSize() == 0)
		{
			return r;
		}
		for (Area a : area.getParentGroup().getSortedAreas())
		{
			if (a == area || a.getId().equals(area.getId()))
			{
				continue;
			}
			for (String set : sets)
			{
				if (a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).has(set))
				{
					r.add(a);
					break;
				}
			}
		}
		return r;
	}

	/**
	 * The area the given one is entangled with (for a drawing: the area it was drawn on, preferring
	 * one that is no drawing itself), null when there is none.
	 */
	public Area getFirstEntangledArea(Area area)
	{
		Area first = null;
		for (Area a : getAllEntangledAreas(area))
		{
			if (a.getType() != AreaType.Drawing)
			{
				return a;
			}
			if (first == null)
			{
				first = a;
			}
		}
		return first;
	}

	/** Clears the loading/denied/not-found flags and the error state of the area. */
	public void clearAllIssueFlags(Area area)
	{
		if (area == null)
		{
			return;
		}
		for (Markers.AreaFlag f : Markers.AreaFlag.values())
		{
			area.getMarkerHelper().setAreaFlag(f, false);
		}
		area.getMarkerHelper().changeStateTo(Markers.AreaState.OK);
		ProjectDocument doc = area.getParentDocument();
		if (doc != null)
		{
			doc.removeException(area.getId());
		}
	}

	/**
	 * Marks the area's content as missing (ERR_RES_MISSING) and keeps the error with the document;
	 * a denied access is flagged as such, else the entry as not found.
	 */
	public static void setIssueResMissing(Area area, Throwable t)
	{
		if (area == null)
		{
			return;
		}
		area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
		boolean denied = t != null && String.valueOf(t).toLowerCase().contains("denied");
		area.getMarkerHelper().setAreaFlag(denied ? Markers.AreaFlag.ACCESS_DENIED : Markers.AreaFlag.ENTRY_NOT_FOUND, true);
		ProjectDocument doc = area.getParentDocument();
		if (doc != null && t != null)
		{
			doc.putException(area.getId(), t);
		}
	}

	/**
	 * The area's content could only be had from the cache (its source is not reachable): the error
	 * is kept with the document, the area stays usable.
	 */
	public static void setIssueResOnlyCache(Area area, Throwable t)
	{
		ProjectDocument doc = area == null ? null : area.getParentDocument();
		if (doc != null && t != null)
		{
			doc.putException(area.getId(), t);
		}
	}

	/**
	 * Removes the drawings whose entangled area is gone from the document (e.g. with a removed
	 * page), so no drawing stays without the area it was drawn on.
	 */
	public static void fixDrawingAreas(ProjectDocument document)
	{
		AreaHelper h = new AreaHelper();
		List<String> lonely = new ArrayList<>();
		for (Group g : document.getGroups())
		{
			for (Area a : g.getSortedAreas())
			{
				if (a.getType() == AreaType.Drawing && h.getAllEntangledAreas(a).isEmpty())
				{
					lonely.add(a.getId());
				}
			}
		}
		for (String id : lonely)
		{
			document.removeArea(id);
		}
	}

	/**
	 * Shrinks the rectangle about its centre to the largest one of the given width/height ratio
	 * that fits inside it.
	 */
	public static void shrinkToRatio(RectF rect, float ratio)
	{
		final float w = rect.width();
		final float h = rect.height();
		final float cx = rect.left + w / 2f;
		final float cy = rect.top + h / 2f;
		float nw = w;
		float nh = h;
		if (w / h > ratio)
		{
			nw = h * ratio;
		}
		else
		{
			nh = w / ratio;
		}
		rect.left = cx - nw / 2f;
		rect.right = cx + nw / 2f;
		rect.top = cy - nh / 2f;
		rect.bottom = cy + nh / 2f;
	}
}
