/*
 * Builds and edits an advent calendar project document against the construction manual that
 * belongs to its article. An editor is obtained either through edit, which wraps an existing
 * document, or through create, which checks the article category, builds an empty document and
 * lets initEmpty lay out the Cover group with its cut, bleed and safe planes in tenths of a
 * millimetre. changeArticleId swaps in another manual, rewrites the planes and can scale every
 * Cover area and image matrix to the new page size. It then re-creates the production background
 * so that it fits the new bleed. The document ppm and the manual prodParam are the shared state,
 * and prodParam is replaced only after the planes are rewritten.
 */
package de.brilaro.cewe.adventcalendar;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

public class AdventCalendarEditor implements Iterable<Group>, ModelEditor<ProjectDocumentAdventCalendar>
{
	/**
	 * Fixed area id for the single production background area; setProductionBackground and
	 * getBackgroundId both find the area through it.
	 */
	private final static String PRODUCTION_BACKGROUND = "PRODUCTION_BACKGROUND";

	private CWResources resources;
	private ProjectDocumentAdventCalendar ppm;
	private ConstructionManualAdventCalendar prodParam;

	/**
	 * Only stores references; callers come through edit or create, which resolve the construction
	 * manual first.
	 */
	private AdventCalendarEditor(CWResources resources, ProjectDocumentAdventCalendar ppm,
			ConstructionManualAdventCalendar prodParam) throws EntityNotFoundException
	{
		this.resources = resources;
		this.ppm = ppm;
		this.prodParam = prodParam;
	}

	/**
	 * Wraps an existing document without changing it, looking up the manual by the document's
	 * article id; a missing manual surfaces as the unchecked AdventCalendarEditorException.
	 */
	public static AdventCalendarEditor edit(CWResources resources, ProjectDocumentAdventCalendar ppm)
			throws AdventCalendarEditorException
	{
		ConstructionManualAdventCalendar prodParam;
		try
		{
			int articleId = ppm.getArticleIdAsInt();
			prodParam = resources.getConstructionManualsProvider().getConstructionManualAdventCalendar(articleId);
			return new AdventCalendarEditor(resources, ppm, prodParam);
		}
		catch (EntityNotFoundException e)
		{
			throw new AdventCalendarEditorException(e);
		}

	}

	/**
	 * Throws IllegalArgumentException when the article's categories lack AdventCalendar; lookup
	 * failures and any exception thrown while building the editor are wrapped in
	 * AdventCalendarEditorException.
	 */
	public static AdventCalendarEditor create(CWResources resources, int articleId,
			UtilWDYPPM.Orientation orientation) throws AdventCalendarEditorException
	{
		List<ArticleCategory> articleCategories;
		try
		{
			articleCategories = resources.getArticleProvider().getArticleCategories(articleId);
		}
		catch (EntityNotFoundException e)
		{
			throw new AdventCalendarEditorException(e);
		}

		if (!articleCategories.contains(ArticleCategory.AdventCalendar))
		{
			throw new IllegalArgumentException("can only create adventcalendar");
		}

		ConstructionManualAdventCalendar prodParam;
		try
		{
			prodParam = resources.getConstructionManualsProvider().getConstructionManualAdventCalendar(articleId);
		}
		catch (EntityNotFoundException e)
		{
			throw new AdventCalendarEditorException(e);
		}

		ProjectDocumentAdventCalendar ppm = ProjectDocumentAdventCalendar.createEmpty();
		// The article id is stored as a decimal string, the model version is fixed at 1, and the
		// specification version comes from the manual.
		ppm.setArticleId(articleId + "");
		ppm.setVersionModel(1);
		ppm.setVersionSpecification(prodParam.getVersion());

		try
		{
			AdventCalendarEditor editor = new AdventCalendarEditor(resources, ppm, prodParam);
			editor.initEmpty(orientation);
			return editor;

		}
		catch (Exception e)
		{
			throw new AdventCalendarEditorException(e);
		}

	}

	/**
	 * Expects a fresh document: it adds the Cover group and registers every SubGroupId value as a
	 * subgroup before any plane or area refers to them.
	 */
	private void initEmpty(UtilWDYPPM.Orientation orientation) throws EntityNotFoundException, IOException
	{
		ppm.addGroup(GroupId.Cover);
		for (SubGroupId subGroupId : SubGroupId.values())
		{
			ppm.addSubGroup(GroupId.Cover, subGroupId);
		}

		// initialize pages
		float pageWidth = (float) prodParam.getProduction().getPage().getWidth()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageHeight = (float) prodParam.getProduction().getPage().getHeight()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageWidthBleed = (float) prodParam.getProduction().getPage()
				.getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageHeightBleed = (float) prodParam.getProduction().getPage()
				.getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageWidthSafe = (float) prodParam.getProduction().getPage().getSafeMarginHorizontal()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageHeightSafe = (float) prodParam.getProduction().getPage().getSafeMarginVertical()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

		// All three planes share the cut corner as origin: bleed grows outward by the bleed
		// margins, safe shrinks inward by the safe margins; e.g. width 2000, bleed 30, safe 50
		// gives bleed -30..2030 and safe 50..1950.
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut,
				new Plane(new RectF(0, 0, pageWidth, pageHeight)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed,
				new Plane(new RectF(-pageWidthBleed, -pageHeightBleed, pageWidth + pageWidthBleed,
						pageHeight + pageHeightBleed)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(
				new RectF(pageWidthSafe, pageHeightSafe, pageWidth - pageWidthSafe, pageHeight - pageHeightSafe)));

		// One user image area sized to the bleed bounds, so a picture placed there reaches past
		// the trim edge.
		ppm.addArea(GroupId.Cover, SubGroupId.USER(), AreaType.Image)
				.set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));
	}

	/**
	 * The size categories are looked up only for the log message; if the new manual is not found,
	 * the exception is raised before anything in the document changes.
	 */
	public void changeArticleId(int articleId, boolean resizeAndCenter)
	{
		ArticleCategory sizeBefore = getSizeCategory(ppm.getArticleIdAsInt());
		ArticleCategory sizeAfter = getSizeCategory(articleId);

		try
		{
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.info("trying to change AdventCalendar Size");

			applyNewParams(
					resources.getConstructionManualsProvider().getConstructionManualAdventCalendar(articleId),
					resizeAndCenter);
			// The article id is updated only after applyNewParams has succeeded.
			ppm.setArticleId(articleId + "");
			logger.info("changed from {} to {}", sizeBefore, sizeAfter);
		}
		catch (EntityNotFoundException e)
		{
			throw new AdventCalendarEditorException(e);
		}
	}

	private void applyNewParams(ConstructionManualAdventCalendar prodParam, boolean resizeAndCenter)
	{
		// Must be read before the cut plane is overwritten below, because the scale factors
		// compare the new page size with this old one.
		Rect currentAreaBounds = ppm.getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset();

		// initialize pages
		float pageWidth = (float) prodParam.getProduction().getPage().getWidth()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageHeight = (float) prodParam.getProduction().getPage().getHeight()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageWidthBleed = (float) prodParam.getProduction().getPage()
				.getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageHeightBleed = (float) prodParam.getProduction().getPage()
				.getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageWidthSafe = (float) prodParam.getProduction().getPage().getSafeMarginHorizontal()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float pageHeightSafe = (float) prodParam.getProduction().getPage().getSafeMarginVertical()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();


		// Each axis is scaled on its own, e.g. old cut width 2000 and new width 3000 give 1.5, so
		// the aspect ratio of areas can change.
		float scaleFactorWidth = pageWidth / currentAreaBounds.getWidth();
		float scaleFactorHeight = pageHeight / currentAreaBounds.getHeight();

		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut,
				new Plane(new RectF(0, 0, pageWidth, pageHeight)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed,
				new Plane(new RectF(-pageWidthBleed, -pageHeightBleed, pageWidth + pageWidthBleed,
						pageHeight + pageHeightBleed)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(
				new RectF(pageWidthSafe, pageHeightSafe, pageWidth - pageWidthSafe, pageHeight - pageHeightSafe)));

		if (resizeAndCenter)
		{
			// Areas are scaled about the cut corner: with factor 1.5 an area at left 100 and width
			// 500 becomes left 150 and width 750.
			for (Area area : ppm.getGroup(GroupId.Cover).getSortedAreas())
			{
				RectF curentArea = new RectF();
				area.get(curentArea);

				area.setTop(scaleFactorHeight * curentArea.top);
				area.setHeight(scaleFactorHeight * curentArea.height());
				area.setLeft(scaleFactorWidth * curentArea.left);
				area.setWidth(scaleFactorWidth * curentArea.width());

				if (area.hasAbstraction(AreaImage.class))
				{
					AreaImage image = area.getAbstraction(AreaImage.class);
					// The image's 3x3 matrix is read into nine floats, post-scaled by the same
					// factors as its area so the picture keeps its place within it, and written
					// back.
					float[] matrix = new float[9];
					image.getImageMatrix(matrix);
					Matrix imgMatrix = new Matrix(matrix);
					imgMatrix.postScale(scaleFactorWidth, scaleFactorHeight);
					imgMatrix.getValues(matrix);
					image.setImageMatrix(matrix);
				}
			}
		}
		// Passing null re-creates an existing background with its stored id so that it takes the
		// new bleed bounds; with no background, nothing is added.
		setProductionBackground(null);

		// Until this line getConstructionManual still returns the previous article's manual.
		this.prodParam = prodParam;
	}

	/**
	 * Returns the article's first category that is not Poster, or null if it has none; used only
	 * for logging.
	 */
	private ArticleCategory getSizeCategory(int articleId)
	{
		try
		{
			for (ArticleCategory articleCategory : resources.getArticleProvider()
					.getArticleCategories(articleId))
			{
				if (articleCategory != ArticleCategory.Poster)
				{
					return articleCategory;
				}
			}
		}
		catch (EntityNotFoundException e)
		{
			throw new AdventCalendarEditorException(e);
		}


		return null;
	}

	/**
	 * Removes any current background area before adding, so at most one exists under
	 * PRODUCTION_BACKGROUND. A null id means "keep the current background", and with no area it
	 * returns an empty list without adding anything. Otherwise it adds a CENTER2-aligned area with
	 * bleed bounds to the Cover USER subgroup and returns a one-element list with that area's id.
	 */
	public List<String> setProductionBackground(Id background)
	{
		if (ppm.hasArea(PRODUCTION_BACKGROUND))
		{
			if (background == null)
			{
				background = ppm.getArea(PRODUCTION_BACKGROUND).getAbstraction(AreaProductionBackground.class)
						.getBackground();
			}
			ppm.removeArea(PRODUCTION_BACKGROUND);
		}

		if (background == null)
		{
			return new ArrayList<String>(0); //return empty list anyway
		}

		// add background area
		Area bgArea = ppm.addArea(GroupId.Cover, SubGroupId.USER(), PRODUCTION_BACKGROUND,
				AreaType.ProductionBackground);
		AreaProductionBackground prodAbst = bgArea.getAbstraction(AreaProductionBackground.class);
		prodAbst.setBackground(background);
		prodAbst.setAlignment(BackgroundAlignment.CENTER2);
		prodAbst.getArea().set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));
		List<String> areaIds = new ArrayList<String>(1);
		areaIds.add(bgArea.getId());
		return areaIds;
	}

	/**
	 * Returns the file name of the background's path, or null when there is no background area or
	 * it has no background set.
	 */
	public String getBackgroundId()
	{
		if (ppm.hasArea(PRODUCTION_BACKGROUND))
		{
			Area bgArea = ppm.getArea(PRODUCTION_BACKGROUND);
			AreaProductionBackground prodAbst = bgArea.getAbstraction(AreaProductionBackground.class);
			if (prodAbst.getBackground() != null)
			{
				return prodAbst.getBackground().toPath().getName();
			}
		}


		return null;
	}

	/**
	 * Edges of the group's safe plane, in the plane units; for planes written here that is tenths
	 * of a millimetre.
	 */
	public float getRight(GroupId groupId)
	{
		return ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe).right;
	}

	public float getBottom(GroupId groupId)
	{
		return ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe).bottom;
	}

	public ProjectDocumentAdventCalendar getDocument()
	{
		return ppm;
	}

	public ConstructionManualAdventCalendar getConstructionManual()
	{
		return prodParam;
	}

	public CWResources getResources()
	{
		return resources;
	}

	@Override
	public Iterator<Group> iterator()
	{
		return getGroups().iterator();
	}

	public List<Group> getGroups()
	{
		// A copy is sorted, so the document's own group order is untouched and removing through
		// the iterator does not reach the document.
		List<Group> groups = new ArrayList<Group>(ppm.getGroups());

		Collections.sort(groups, new Comparator<Group>()
		{
			@Override
			public int compare(Group o1, Group o2)
			{
				// Sort in reverse order
				return o2.getId().getLogicalPageNumber() - o1.getId().getLogicalPageNumber();
			}
		});

		// Groups come highest logical page number first, and iterator() yields them in the same
		// order.
		return groups;
	}

	/**
	 * Only the document is swapped; prodParam stays the manual that was resolved for the earlier
	 * document's article.
	 */
	@Override
	public void setModel(ProjectDocumentAdventCalendar model)
	{
		ppm = model;
	}


	/**
	 * Unchecked, so lookup failures can leave methods such as changeArticleId that declare no
	 * checked exceptions.
	 */
	public static class AdventCalendarEditorException extends RuntimeException
	{

		private static final long serialVersionUID = 844194744045804838L;

		public AdventCalendarEditorException()
		{
			super();
		}

		public AdventCalendarEditorException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}

		public AdventCalendarEditorException(String detailMessage)
		{
			super(detailMessage);
		}

		public AdventCalendarEditorException(Throwable throwable)
		{
			super(throwable);
		}

	}


}
