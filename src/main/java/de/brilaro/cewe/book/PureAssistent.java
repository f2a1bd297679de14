/*
 * Lays out a photo book from fixed templates and fills its image slots with photos in capture-time
 * order. Pages are visited through a packed "group position" that walks each group's left page,
 * then its right page, in order. For each visited page, makeLayout adds the template's image and
 * text areas; if the page got an image area, assignAndLayoutPhotos hands it the next photo through
 * reassign, which fits the photo with fitRect and moves the text area underneath. Photo dimensions
 * are fetched ahead of time as background tasks, and the result of each is awaited only when its
 * photo is placed.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.layout.Area;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.MarkerHelper;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import std.Collections;
import std.Procedure;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

public class PureAssistent {

	/**
	 * Outcome of makeLayout for one page; assignAndLayoutPhotos uses it to decide whether the page
	 * consumes a photo.
	 */
	public static enum LayoutType {
		NO_CONTENT, IMAGE_ONLY, TEXT_ONLY, TEXT_AND_IMAGE
	};

	public static class AssistentException extends Exception {
		public AssistentException() {
		}

		public AssistentException(String message) {
			super(message);
		}

		public AssistentException(String message, Throwable cause) {
			super(message, cause);
		}

		public AssistentException(Throwable cause) {
			super(cause);
		}

		public AssistentException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	/**
	 * Sortable handle for one photo: the data-source id plus a timestamp in milliseconds used to
	 * order photos oldest first.
	 */
	public static class PureAssistentItem {

		public long timestamp;
		public Id id;

	}

	ProjectDocumentBook mDocument;
	CWResources mResources;

	/**
	 * Default texts keyed by group; a missing entry is read as an empty string by getDefaultText.
	 */
	Map<GroupId, String> mDefaultTextsForGroupIds;

	BookEditor mBookEditor;

	/**
	 * Optional hook run on an image area after reassign has applied a caller-supplied matrix; it
	 * is not run when the matrix is reset.
	 */
	Procedure<AreaImage> mMatrixFixer;

	/**
	 * Creates its own BookEditor for the book; the overload below takes an existing editor
	 * instead.
	 */
	public PureAssistent(ProjectDocumentBook document, CWResources resources, CWProjectBook book) {
		mDocument = document;
		mResources = resources;
		mDefaultTextsForGroupIds = new HashMap<>();
		mBookEditor = BookEditor.edit(mResources, mDocument, book);
	}

	public PureAssistent(ProjectDocumentBook document, CWResources resources, BookEditor editor) {
		mDocument = document;
		mResources = resources;
		mDefaultTextsForGroupIds = new HashMap<>();
		mBookEditor = editor;
	}

	/**
	 * Chains to the editor-creating constructor, then replaces the empty default-text map with the
	 * given one.
	 */
	public PureAssistent(ProjectDocumentBook document, CWResources resources, Map<GroupId, String> defaultTextsForGroupIds,
			CWProjectBook book) {
		this(document, resources, book);
		mDefaultTextsForGroupIds = defaultTextsForGroupIds;
	}

	public PureAssistent(ProjectDocumentBook document, CWResources resources, Map<GroupId, String> defaultTextsForGroupIds,
			BookEditor editor) {
		this(document, resources, editor);
		mDefaultTextsForGroupIds = defaultTextsForGroupIds;
	}

	/**
	 * Sets the hook applied by reassign after a previously used matrix has been restored.
	 */
	public void setMatrixFixer(Procedure<AreaImage> provider) {
		mMatrixFixer = provider;
	}

	private static String[] sPureRequiredFonts = new String[] { "Function-Light", "Arial" };

	/**
	 * Packs a group index and page side into one int, with the index shifted left and the low bit
	 * set for the right page; index 3 on a right page gives 3<<1|1 = 7.
	 */
	public static int makeGroupPosition(int index, boolean isLeftPage) {
		return index << 1 | (isLeftPage ? 0 : 1);
	}

	/**
	 * Adding one steps from a group's left page (even) to its right page (odd), then on to the
	 * next group's left page: 6 → 7 → 8 is group 3 left, group 3 right, group 4 left.
	 */
	public static int incGroupPosition(int position) {
		return position + 1;
	}

	/**
	 * Unpacks the group index by dropping the side bit; position 7 gives index 3. Returns null
	 * once the index is past the array, which is how the callers detect the end of the book.
	 */
	public static GroupId groupPositionId(GroupId[] groupIds, int position) {
		int index = position >> 1;
		if (index < groupIds.length) {
			return groupIds[index];
		}
		return null;
	}

	/**
	 * The low bit alone decides the side; the safe plane is returned for either side.
	 */
	public static PlaneType groupPositionPlane(int position) {
		if ((position & 1) != 0) {
			return PlaneType.RightPageSafe;
		}
		return PlaneType.LeftPageSafe;
	}

	/**
	 * Convenience overload that collects the ids of all document groups, in document order, and
	 * passes them to the array-based variant.
	 */
	public void assignAndLayoutPhotos(DataSourcePool dsp, List<Id> ids, boolean ignoreRating) throws AssistentException {
		List<Group> groups = mDocument.getGroups();
		ArrayList<GroupId> groupids = new ArrayList<>(groups.size());

		Collections.map(groups, groupids, (group) -> {
			return group.getId();
		});

		assignAndLayoutPhotos(groupids.toArray(new GroupId[groupids.size()]), dsp, ids, ignoreRating);
	}

	/**
	 * Builds the template layout for the left and right page of every group, without assigning
	 * photos, then writes the cover default text onto the spine.
	 */
	public void makeLayouts() throws AssistentException {
		GroupId[] groupids = new GroupId[mDocument.getGroups().size()];
		for (int i = 0; i < groupids.length; i++) {
			groupids[i] = mDocument.getGroups().get(i).getId();
		}

		int position = makeGroupPosition(0, true);
		GroupId gid = groupPositionId(groupids, position);
		// Each iteration handles one page; the loop ends when groupPositionId runs past the last
		// group.
		while (gid != null) {
			gid = groupPositionId(groupids, position);
			if (gid == null) {
				break;
			}
			makeLayout(gid, groupPositionPlane(position));
			position = incGroupPosition(position);
		}

		String defaultText = getDefaultText(GroupId.Cover);
		if (defaultText != null) { // set text
			// Uses a fresh BookEditor for the spine text, not mBookEditor.
			try {
				BookEditor.edit(mResources, mDocument, null).setTextOnSpine(
						defaultText,
						SkiaGraphics.getInstance().getFontManager().getFontFamily("Function-Light")
								.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT),
						BlockElement.InlineElementLayouter.Mode.CENTER);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping, so callers further up can still see
				// the interruption.
				Thread.currentThread().interrupt();
				throw new AssistentException(e);
			}
		}
	}

	/**
	 * Returns null for entries that are not regular files and for any id whose entry or timestamp
	 * cannot be read; those failures are logged, not thrown.
	 */
	private PureAssistentItem convertToAssistentItem(DataSourcePool dsp, Id id) {
		try {
			DTO vdo = DS.get(dsp, id).get();

			if (vdo.get(DTEntryType.class).get() != DTEntryType.EntryType.Regular) {
				return null;
			}
			PureAssistentItem item = new PureAssistentItem();
			item.id = id;

			try {

				// Timestamp sources are tried in order: the EXIF date, then the entry's
				// last-modified value, then the local file's modification time.
				Date date = BookAssistent.readExifDate(dsp, id);
				if (date != null) {
					item.timestamp = date.getTime();
				} else {
					Result lastMod = vdo.get(DTLastMod.class);
					if (lastMod.isOk()) {
						item.timestamp = (Long) lastMod.get();
					} else {
						File localFile = DS.provideLocalFile(dsp, id);
						if (localFile != null) {
							item.timestamp = localFile.lastModified();
						} else {
							// Reaching this throw is caught by the catch below, so the id is
							// skipped with a warning.
							throw new RuntimeException("This vdo doesnt has OperationLocalFile abstraction, provide new code!");
						}
					}
				}
				return item;
			} catch (Exception e1) {
				Log.w(getClass(), "Vdo cannot be evaluated " + id.toString(), e1);
			}
		} catch (Throwable t) {
			Log.w(getClass(), "Invalid id " + id.toString(), t);
			t.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Assigns photos to pages in ascending timestamp order, one photo per page that has an image
	 * slot. It stops when either the photos or the groups run out. Any photos left over are not
	 * placed.
	 */
	public void assignAndLayoutPhotos(GroupId[] groupids, DataSourcePool dsp, List<Id> ids, boolean ignoreRating)
			throws AssistentException {

		// Dimension lookups are created for every id up front, and each one is awaited only when
		// its photo is placed.
		Map<Id, Task<Dimension>> dims = getDimensions(dsp, ids);

		// covers
		try {
			mBookEditor.setTextOnSpine(getDefaultText(GroupId.Cover), SkiaGraphics.getInstance().getFontManager().getFontFamily("Function-Light")
					.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT),
					BlockElement.InlineElementLayouter.Mode.CENTER);
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			throw new AssistentException(e1);
		}

		// Ids that convertToAssistentItem rejects are dropped here, so the photo list can be
		// shorter than ids.
		List<PureAssistentItem> items = new ArrayList<>();
		for (Id id : ids) {
			PureAssistentItem item = convertToAssistentItem(dsp, id);
			if (item != null) {
				items.add(item);
			}
		}

		// Oldest first; items with equal timestamps are compared as equal and keep no defined
		// order between them.
		java.util.Collections.sort(items, (o1, o2) -> {
			return new Long(o1.timestamp).compareTo(o2.timestamp);
		});

		int photoindex = 0;
		int position = makeGroupPosition(0, true);
		GroupId gid = groupPositionId(groupids, position);
		// An empty group array means there is nowhere to lay out, so nothing further is done.
		if (gid == null) {
			return;
		}
		while (photoindex < items.size()) {

			Id vdo = items.get(photoindex).id;

			gid = groupPositionId(groupids, position);
			PlaneType planeType = groupPositionPlane(position);
			if (gid == null) {
				return;
			}
			LayoutType layoutType = makeLayout(gid, planeType);
			// A page without an image slot must not use up the current photo: the decrement
			// cancels the increment below, so the same photo is tried on the next page.
			if (layoutType == LayoutType.NO_CONTENT || layoutType == LayoutType.TEXT_ONLY) {
				photoindex--;
			} else {
				Dimension dim;
				// Waits for this photo's background dimension lookup; a failed lookup ends the
				// whole run with an exception.
				Result<Dimension, AsyncErr> r = dims.get(vdo).await();
				if (r.hasErr()) {
					throw new AssistentException(r.getErr().asException());
				} else {
					dim = r.get();
				}

				if (layoutType == LayoutType.IMAGE_ONLY || layoutType == LayoutType.TEXT_AND_IMAGE) {
					reassign(gid, planeType, dsp, vdo, dim);
				}
			}
			photoindex++;
			position = incGroupPosition(position);
		}
	}

	/**
	 * Returns null for non-editable pages; otherwise resolves the page's fixed template id through
	 * getPageType and loads that template's layout.
	 */
	Layout getPageLayout(GroupId gid, PlaneType planeType) throws EntityNotFoundException {
		if (!isEditable(gid, planeType)) {
			return null;// nothing to do
		}
		PageType pageType = getPageType(gid);
		return mResources.getLayoutProvider().getTemplateById(pageType.getLayoutId()).getLayout();
	}

	/**
	 * Takes only the layout's first image area and converts it from page-relative to document
	 * coordinates by offsetting it with the cut plane of the page's side; an area at left 100 on a
	 * plane starting at 1500 ends up at 1600. Returns null for non-editable pages or layouts
	 * without image areas.
	 */
	RectF getLayoutImageRect(GroupId gid, PlaneType planeType, Layout layout) {
		if (!isEditable(gid, planeType)) {
			return null;// nothing to do
		}

		RectF plane;
		if (isLeftSide(planeType)) {
			plane = mDocument.getPlaneBounds(gid, PlaneType.LeftPageCut);
		} else {
			plane = mDocument.getPlaneBounds(gid, PlaneType.RightPageCut);
		}

		RectF imgRect = null;
		for (Area area : layout.getImageAreas()) {
			imgRect = new RectF();
			imgRect.left = plane.left + area.getLeft().intValue();
			imgRect.top = plane.top + area.getTop().intValue();
			imgRect.right = plane.left + area.getRight().intValue();
			imgRect.bottom = plane.top + area.getBottom().intValue();
			break;
		}
		return imgRect;
	}

	/**
	 * Same conversion as getLayoutImageRect for the first text area, returning null when the
	 * layout has none.
	 */
	RectF getLayoutTextRect(GroupId gid, PlaneType planeType, Layout layout) {
		RectF plane;
		if (isLeftSide(planeType)) {
			plane = mDocument.getPlaneBounds(gid, PlaneType.LeftPageCut);
		} else {
			plane = mDocument.getPlaneBounds(gid, PlaneType.RightPageCut);
		}

		RectF txtRect = null;
		for (Area area : layout.getTextAreas()) {
			txtRect = new RectF();
			txtRect.left = plane.left + area.getLeft().intValue();
			txtRect.top = plane.top + area.getTop().intValue();
			txtRect.right = plane.left + area.getRight().intValue();
			txtRect.bottom = plane.top + area.getBottom().intValue();
			break;
		}
		return txtRect;
	}

	/**
	 * Returns the rect for fitting given image without transform matrix into
	 * the image area of the given page.
	 */
	public RectF fitRect(GroupId gid, PlaneType planeType, DSHandle dsp, Id id, @Nullable Dimension dim)
			throws AssistentException {

		// When no dimension is given, the rotated dimension is decoded synchronously here.
		if (dim == null) {
			Result<Dimension, DecErr> r = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), dsp, id, VFS.getCache(), false);
			if (r.hasErr()) {
				throw new AssistentException(r.getErr().asException());
			} else {
				dim = r.get();
			}
		}
		final Dimension imageDim = dim;

		PlaneType safeType;
		if (planeType == PlaneType.LeftPageBleed || planeType == PlaneType.LeftPageCut) {
			safeType = PlaneType.LeftPageSafe;
		} else {
			safeType = PlaneType.LeftPageSafe;
		}

		mDocument.getPlane(gid, planeType);

		RectF imgRect = null;
		try {
			imgRect = getLayoutImageRect(gid, planeType, getPageLayout(gid, planeType));
			if (imgRect == null) {
				// Raised both for non-editable pages and for templates without an image area,
				// since getLayoutImageRect returns null in both cases.
				throw new AssistentException("no image areas defined for given page");
			}
		} catch (EntityNotFoundException e) {
			throw new AssistentException(e);
		}

		// Scale and gravity fill destClippingRect with the fitted rect relative to the image
		// area's origin, so the offset below moves it into document coordinates.
		Scale scale = Scale.scaleToFitInside((int) imgRect.width(), (int) imgRect.height());
		RectF destClippingRect = new RectF();

		scale.applicationMatrix(SkiaGraphics.getInstance().createMatrix(), destClippingRect, imageDim,
				EnumSet.of(com.brilaro.wdg.Gravity.CENTER_HORIZONTAL, com.brilaro.wdg.Gravity.CENTER_VERTICAL), new Dimension(
						(int) imgRect.width(), (int) imgRect.height()), EnumSet.of(
						com.brilaro.wdg.Gravity.CENTER_HORIZONTAL, com.brilaro.wdg.Gravity.CENTER_VERTICAL));

		destClippingRect.offset(imgRect.left, imgRect.top);

		return destClippingRect;
	}

	/**
	 * Bleed, cut and safe planes of the left page count as left; every other plane type is treated
	 * as the right side.
	 */
	public static boolean isLeftSide(PlaneType planeType) {
		return (planeType == PlaneType.LeftPageBleed || planeType == PlaneType.LeftPageCut || planeType == PlaneType.LeftPageSafe);
	}

	/**
	 * See {@link #reassign(GroupId, PlaneType, DSHandle, Id, Dimension, float[])},
	 * without a previously used matrix.
	 */
	public void reassign(GroupId gid, PlaneType planeType, DSHandle dsp, Id id, @Nullable Dimension dim) throws AssistentException {
		reassign(gid, planeType, dsp, id, dim, null);
	}

	/**
	 * Assumes that first image area is safe in observing planeType. Assumes
	 * first html area is underneath.
	 * 
	 * @param dim
	 *            may be null
	 * @param previouslyUsedMatrix
	 *            may be null
	 * @throws AssistentException
	 */
	public void reassign(GroupId gid, PlaneType planeType, DSHandle dsp, Id id, @Nullable Dimension dim,
			@Nullable float[] previouslyUsedMatrix) throws AssistentException {

		PlaneType safeType;
		boolean leftPage;
		if (planeType == PlaneType.LeftPageBleed || planeType == PlaneType.LeftPageCut || planeType == PlaneType.LeftPageSafe) {
			leftPage = true;
		} else {
			leftPage = false;
		}
		if (leftPage) {
			safeType = PlaneType.LeftPageCut;
		} else {
			safeType = PlaneType.RightPageCut;
		}

		de.brilaro.cewe.wdyppm.v1.Area imgArea = null;
		for (de.brilaro.cewe.wdyppm.v1.Area area : mDocument.getGroup(gid).getSortedAreas()) {
			if (!BookEditor.isAreaInPlane(area, mDocument.getPlaneBounds(gid, safeType))) {
				continue;
			}

			if (area.hasAbstraction(AreaImage.class)) {
				imgArea = area;
				AreaImage areaImg = imgArea.getAbstraction(AreaImage.class);
				// fitRect is passed the cut plane, which keeps the rect on the same page side as
				// planeType.
				RectF destClippingRect = fitRect(gid, safeType, dsp, id, dim);

				areaImg.setImage(id);
				imgArea.setLeft(destClippingRect.left);
				imgArea.setTop(destClippingRect.top);
				imgArea.setWidth(destClippingRect.width());
				imgArea.setHeight(destClippingRect.height());

				// With no earlier matrix the image matrix is reset, using the given dimension or,
				// if none was given, one decoded on demand.
				if (previouslyUsedMatrix == null) {
					UtilWDYPPM.resetMatrixSafely(areaImg, new ImgDimProvider() {

						@Override
						public Dimension getRotImageSize(Id imageId) throws IOException {
							if (dim != null) {
								return dim;
							} else {
								Result<Dimension, DecErr> r = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), dsp, id,
										VFS.getCache(), false);
								if (r.isOk()) {
									return r.get();
								} else {
									throw new IOException(r.getErr().asException());
								}
							}
						}
					});
				} else {
					// Restoring an earlier matrix keeps a previous crop or zoom; the fixer can
					// then correct it for the new area bounds.
					areaImg.setImageMatrix(previouslyUsedMatrix);

					// some mapping fixes if necessary
					if (mMatrixFixer != null) {
						mMatrixFixer.apply(areaImg);
					}
				}
				break;
			}
		}

		if (imgArea == null) {
			throw new AssistentException("no image-area defined for " + gid);
		}

		// now go down and find html area
		de.brilaro.cewe.wdyppm.v1.Area htmlArea = null;
		for (de.brilaro.cewe.wdyppm.v1.Area area : mDocument.getGroup(gid).getSortedAreas()) {
			if (!BookEditor.isAreaInPlane(area, mDocument.getPlaneBounds(gid, safeType))) {
				continue;
			}

			if (area.hasAbstraction(AreaHtml.class)) {
				htmlArea = area;
				// Multi-line text areas end at the safe plane's bottom; single-line ones, which
				// share the page with an image, end at the cut plane's bottom.
				if (!htmlArea.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.TEXT_SINGLE_LINE)) {
					htmlArea.setTop(imgArea.getTop() + imgArea.getHeight());
					RectF plane = mDocument.getPlaneBounds(gid, leftPage ? PlaneType.LeftPageSafe : PlaneType.RightPageSafe);
					htmlArea.setHeight(plane.bottom - htmlArea.getTop());
				} else {
					htmlArea.setTop(imgArea.getTop() + imgArea.getHeight());
					RectF plane = mDocument.getPlaneBounds(gid, leftPage ? PlaneType.LeftPageCut : PlaneType.RightPageCut);
					htmlArea.setHeight(plane.bottom - htmlArea.getTop());
				}

				break;
			}
		}
	}

	/**
	 * Locks the area's aspect ratio, rotation, position, size and stacking order, and blocks
	 * removal of both the area and its content; callers may relax individual flags afterwards.
	 */
	protected static void setFlags(de.brilaro.cewe.wdyppm.v1.Area area) {
		MarkerHelper helper = area.getMarkerHelper();
		helper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
		helper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_AUTO_ROTATION);
		helper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_ROTATION);
		helper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT);
		helper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT);
		helper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_Z);

		helper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA);
		helper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
	}

	/**
	 * Adds the template's image and text areas to one page and reports which of them were created.
	 * Non-editable pages get no areas and report NO_CONTENT. The cover's left page still gets the
	 * fixed back-side text first.
	 */
	public LayoutType makeLayout(GroupId gid, PlaneType planeType) throws AssistentException {

		if (isLeftSide(planeType) && gid == GroupId.Cover) {
			makeBackSideLayout(gid);
		}

		boolean editable = isEditable(gid, planeType);
		if (!editable) {
			return LayoutType.NO_CONTENT;
		}
		Layout layout;
		try {
			layout = getPageLayout(gid, planeType);
		} catch (EntityNotFoundException e) {
			throw new AssistentException(e);
		}
		de.brilaro.cewe.wdyppm.v1.Area area;
		RectF rect;

		LayoutType layoutType = LayoutType.NO_CONTENT;

		rect = getLayoutImageRect(gid, planeType, layout);
		if (rect != null) {
			// The image area starts empty; reassign fills it later.
			area = mDocument.addArea(gid, SubGroupId.USER(), AreaType.Image);
			AreaImage img = area.getAbstraction(AreaImage.class);
			area.setLeft(rect.left);
			area.setTop(rect.top);
			area.setWidth(rect.width());
			area.setHeight(rect.height());
			img.setImage(null);
			setFlags(area);
			layoutType = LayoutType.IMAGE_ONLY;
		}

		rect = getLayoutTextRect(gid, planeType, layout);
		if (rect != null) {
			area = mDocument.addArea(gid, SubGroupId.USER(), AreaType.Html);
			AreaHtml html = area.getAbstraction(AreaHtml.class);
			area.setLeft(rect.left);
			area.setTop(rect.top);
			area.setWidth(rect.width());
			area.setHeight(rect.height());
			setFlags(area);
			// Unlike the image area, the text area's content may be swapped and removed by the
			// user.
			area.getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE);
			area.getMarkerHelper().getRestrictions().remove(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
			HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
			editor.setText(getDefaultText(gid));
			editor.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily("Function-Light")
					.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
			editor.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);

			// Automatic text sizing is capped at the same point size that is set as the starting
			// size.
			html.setAutomaticallyManagedTextSize(true);
			html.setMaxAutoTextSize(22.677166F);
			editor.setTextSize(22.677166F, Unit.POINT);

			editor.setColor(0xFF000000);
			editor.invalidate();

			// Text beside an image is limited to a single line; text on a page without an image
			// may wrap.
			if (layoutType != LayoutType.NO_CONTENT) {
				area.getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.TEXT_SINGLE_LINE);
				layoutType = LayoutType.TEXT_AND_IMAGE;
			} else {
				area.getMarkerHelper().getRestrictions().remove(Markers.AreaRestrictionFlag.TEXT_SINGLE_LINE);
				layoutType = LayoutType.TEXT_ONLY;
			}
		}

		return layoutType;
	}

	/**
	 * Places a fixed-size text area at fixed coordinates on the cover's back side, holding a
	 * constant text in the same font, size and colour as the page texts.
	 */
	private void makeBackSideLayout(GroupId gid) {
		de.brilaro.cewe.wdyppm.v1.Area area;
		area = mDocument.addArea(gid, SubGroupId.NOUSER_4, AreaType.Html);
		area.setLeft(250f);
		area.setTop(1340f);
		area.setWidth(980f);
		area.setHeight(80f);
		setFlags(area);
		area.getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE);

		HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
		html.setText("pure");
		html.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily("Function-Light")
				.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
		html.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);

		html.setTextSize(22.677166F, Unit.POINT);
		html.setColor(0xFF000000);
		html.invalidate();
	}

	/**
	 * Decides which page sides receive template content: only the right side of the cover and of
	 * DoublePage0, only the left side of DoublePage11, and both sides of any other group.
	 */
	public static boolean isEditable(GroupId gid, PlaneType planeType) {
		boolean leftPage = isLeftSide(planeType);
		if (gid == GroupId.Cover) {
			return !leftPage;
		} else if (gid == GroupId.DoublePage0) {
			return !leftPage;
		} else if (gid == GroupId.DoublePage11) {
			return leftPage;
		} else {
			return true;
		}
	}

	/**
	 * Retrieve dimensions of given vdos.
	 */
	private static Map<Id, Task<Dimension>> getDimensions(DSHandle dsp, List<Id> ids) {
		Map<Id, Task<Dimension>> dims = new TreeMap<>();
		for (int i = 0; i < ids.size(); i++) {
			final Id id = ids.get(i);
			dims.put(ids.get(i), Task.create(Exec.inLimitedBackground(), () -> {
				Result<Dimension, DecErr> r = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), dsp, id,
						VFS.getCache(), false);
				if (r.isOk()) {
					return Result.ok(r.get());
				} else {
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, r.getErr()));
				}
			}));
		}

		return dims;
	}

	/**
	 * Fixed template ids.
	 */
	enum PageType {
		Cover("ALB106_Cover"), TextPage("ALB106_Textpage"), PhotoPage("ALB106_Photopage");

		String mLayoutId;

		PageType(String layoutId) {
			mLayoutId = layoutId;
		}

		public String getLayoutId() {
			return mLayoutId;
		}
	}

	/**
	 * The cover group uses the cover template, DoublePage0 the text-page template, and every other
	 * group the photo-page template.
	 */
	PageType getPageType(GroupId id) {
		if (id == GroupId.Cover) {
			return PageType.Cover;
		} else if (id == GroupId.DoublePage0) {
			return PageType.TextPage;
		} else {
			return PageType.PhotoPage;
		}
	}

	/**
	 * Never returns null: groups without a configured text get an empty string.
	 */
	String getDefaultText(GroupId gid) {
		String r = mDefaultTextsForGroupIds.get(gid);
		if (r == null) {
			r = "";
		}
		return r;
	}

	/**
	 * Requests every required font through the download manager as parallel jobs and waits for
	 * them. Runtime failures from the jobs are rethrown as a checked Exception.
	 */
	public static void ensurePureResources(DLCManager dlpc) throws Exception {
		List<Forked.Job> wait = new ArrayList<>(2);
		for (String font : sPureRequiredFonts) {
			wait.add(() -> dlpc.ensureFont(font).await().logErr());
		}

		try {
			Forked.forked(wait, 2);
			return;
		} catch (RuntimeException e) {
			throw new Exception(e);
		}
	}
}
