package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;

import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.Predicate;

/**
 * Base of the editor's drag-and-drop bar controllers. So far only the plane filter is needed,
 * which the render engine uses to pick a group's plane.
 */
public abstract class AbsBarController
{
	/** The kind of the bar that picks photos. */
	public static final class TT_FilePicker implements ViewBarTools.ToolType
	{
	}

	/**
	 * Accepts the plane types having both categories, e.g. (CUT, FULL) accepts SinglePageCut.
	 */
	public static class CategoryAndCond implements Predicate<PlaneType>
	{
		private final PlaneCategory mCategory;
		private final PlaneCategory mCondition;

		public CategoryAndCond(PlaneCategory category, PlaneCategory condition)
		{
			mCategory = category;
			mCondition = condition;
		}

		@Override public boolean apply(PlaneType input)
		{
			return input != null && input.is(mCategory) && input.is(mCondition);
		}
	}
}
