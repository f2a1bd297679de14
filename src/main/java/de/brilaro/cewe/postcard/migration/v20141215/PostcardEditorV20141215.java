/*
 * Combines a postcard project document with the construction manual for its article and edits
 * fixed areas on the address side, such as backgrounds, the separator logo, the stamp and white
 * masks. Editors come only from the two static edit factories. Both look up the manual by the
 * document's article id and copy the manual's planes into the document before returning. Each
 * area-adding method first removes any area already holding its UID, so repeated calls replace
 * that area rather than adding a second one. save marshals the document back to "project.ppm", the
 * path the transaction-based factory reads from.
 */
package de.brilaro.cewe.postcard.migration.v20141215;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.wdyppm.v20141215.Address;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtml;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v20141215.AreaImage;
import de.brilaro.cewe.wdyppm.v20141215.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v20141215.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v20141215.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v20141215.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v20141215.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.html.Unit;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Iterating an editor yields the document's groups ordered by logical page number, as produced by
 * getGroups.
 */
public class PostcardEditorV20141215 implements Iterable<Group> {
	/**
	 * Unchecked wrapper that the factories and most editing methods throw, so callers need not
	 * declare checked exceptions.
	 */
	public static class PostcardEditorException extends RuntimeException {

		private static final long serialVersionUID = 844194744045804838L;

		public PostcardEditorException() {
			super();

		}

		public PostcardEditorException(String s, Throwable cause) {
			super(s, cause);

		}

		public PostcardEditorException(String message) {
			super(message);

		}

		public PostcardEditorException(Throwable cause) {
			super(cause);

		}

	}

	/**
	 * Prefix for production background UIDs; setProductionBackground appends the group's name(),
	 * giving one such UID per group.
	 */
	private static final String PRODUCTION_BACKGROUND_ = "PRODUCTION_BACKGROUND_";
	public static final String SEPARATOR_LOGO = "SEPARATOR_LOGO";
	private static final String SEPARATOR_TEXT = "SEPARATOR_TEXT";
	public static final String UID_STAMP_USERAREA = UID.STAMP_USERAREA;

	/**
	 * Reserved area on the address side, filled with a solid white image.
	 */
	public static final String UID_RESERVED = "RESERVED";

	/**
	 * Foreground mask on the right page of the address side.
	 */
	public static final String UID_RIGHT_FOREGROUND = "RIGHT_FOREGROUND";

	/**
	 * The edited document; every method mutates this instance in place, and getDocument returns
	 * the same object.
	 */
	private ProjectDocumentPostcardV20141215 ppm;
	/**
	 * Construction manual for the document's article; supplies the plane rectangles, the stamp and
	 * reserved rectangles and the vertical separator.
	 */
	private ConstructionManualDirectPostcard prodParam;
	private CWResources resources;

	/**
	 * Only stores references; the document's planes are not synced here but in
	 * updatePlaneDefinitions, which both factories call right after construction.
	 */
	private PostcardEditorV20141215(CWResources resources, ProjectDocumentPostcardV20141215 projectV20131219,
			ConstructionManualDirectPostcard constructionManualDirectPostcard) throws EntityNotFoundException {

		this.resources = resources;
		this.ppm = projectV20131219;
		this.prodParam = constructionManualDirectPostcard;
	}

	/**
	 * Creates a new editor from the given project document.
	 *
	 * @throws PostcardEditorException
	 */
	public static PostcardEditorV20141215 edit(CWResources resources,
			ProjectDocumentPostcardV20141215 projectDocument) throws PostcardEditorException {
		try {
			int articleId = projectDocument.getArticleIdAsInt();

			// An article id with no direct-postcard manual raises EntityNotFoundException, which
			// is wrapped below.
			ConstructionManualDirectPostcard constructionManualDirectPostcard = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(
					articleId);

			PostcardEditorV20141215 instance = new PostcardEditorV20141215(resources, projectDocument,
					constructionManualDirectPostcard);
			// Must run before the editor is handed out so the document's planes match the manual's
			// geometry.
			instance.updatePlaneDefinitions();

			return instance;
		} catch (EntityNotFoundException e) {
			throw new PostcardEditorException(e);
		}
	}

	/**
	 * Restores archived project data from a previous save.
	 *
	 * @throws PostcardEditorException
	 */
	public static PostcardEditorV20141215 edit(final CWResources resources,
			final DataSourceTransaction transaction) throws PostcardEditorException {
		try {
			// Reads the same file that save writes; a missing or unparsable file fails here.
			ProjectDocumentPostcardV20141215 projectDocument = readProjectData(transaction, Path.create("project.ppm"));
			final int articleId = projectDocument.getArticleIdAsInt();
			ConstructionManualDirectPostcard constructionManualDirectPostcard = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(
					articleId);

			PostcardEditorV20141215 instance = new PostcardEditorV20141215(resources, projectDocument,
					constructionManualDirectPostcard);
			instance.updatePlaneDefinitions();

			return instance;

		} catch (Exception e) {
			throw new PostcardEditorException(e);
		}
	}

	/**
	 * Parses the stream into a DOM and unmarshals the root element; errors inside the lambda are
	 * returned as a DSErr, and a non-ok result is rethrown as an IOException carrying the original
	 * cause.
	 */
	private static ProjectDocumentPostcardV20141215 readProjectData(DataSourceTransaction dir, Path path) throws IOException {

		Result<ProjectDocumentPostcardV20141215, DSErr> read = DS.read(
				dir,
				path,
				inputStream -> {
					try {

						Document doc = XMLHelper.load(inputStream);
						XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
						Element documentElement = doc.getDocumentElement();

						return Result.ok(unmarshaller.unmarshal(documentElement, ProjectDocumentPostcardV20141215.class));
					} catch (Throwable t) {
						return Result.err(DSErr.auto(t));
					}
				}
				);
		if (!read.isOk()) {
			throw new IOException(read.getErr().asException());
		}
		return read.get();
	}

	/**
	 * For each manual plane, builds a document plane from its rectangle and registers it. Every
	 * plane is connected to the address side, and all but LeftPageCut and RightPageCut are
	 * connected to the image side. For example, RightPageCut ends up reachable only from
	 * GroupId.AddressSide.
	 */
	private void updatePlaneDefinitions() {
		for (Plane p : this.prodParam.getPlanes()) {
			de.brilaro.cewe.wdyppm.v20141215.Plane pm = new de.brilaro.cewe.wdyppm.v20141215.Plane(
					p.asRectF());
			ppm.putPlane(null, PlaneType.fromString(p.getPlaneId()), pm);

			if (pm.getId() == PlaneType.LeftPageCut || pm.getId() == PlaneType.RightPageCut) {
				// cut planes are not connected to the image side
			} else {
				ppm.connectPlane(GroupId.ImageSide, PlaneType.fromString(p.getPlaneId()));
			}

			ppm.connectPlane(GroupId.AddressSide, PlaneType.fromString(p.getPlaneId()));

		}
	}

	/**
	 * @param id
	 * @param background
	 * @return UIDs of areas which were added by this method.
	 */
	@Deprecated
	public List<String> setProductionBackground(GroupId id, Id background) {
		// Because the UID depends only on the group, each group holds at most one production
		// background.
		final String UID = PRODUCTION_BACKGROUND_ + id.name();

		if (ppm.hasArea(UID))
			ppm.removeArea(UID);

		// A null background only clears the previous one, and an empty list is returned.
		if (background == null)
			return new ArrayList<String>(0);

		Area area = ppm.addArea(id, SubGroupId.USER(), UID, AreaType.ProductionBackground);
		AreaProductionBackground pba = area.getAbstraction(AreaProductionBackground.class);
		pba.setBackground(background);
		pba.setAlignment(BackgroundAlignment.CENTER2);

		// The background covers the group's SinglePageBleed plane.
		RectF bounds = ppm.getPlaneBounds(id, PlaneType.SinglePageBleed);
		pba.getArea().set(bounds);

		ArrayList<String> res = new ArrayList<String>(1);
		res.add(area.getId());
		return res;
	}

	/**
	 * Places the separator logo on the address side. The placeholder "logo.title" in the logo SVG is replaced
	 * by the given text (an empty text if null) and the patched SVG is stored in the project directory.
	 */
	public void setSeparator(String text, DataSourceTransaction dir) throws PostcardEditorException {
		String defaultSvgDoc = "cewe_logo_portrait_cewe_variable_text.svg";
		String outFilename = "separator_logo.svg";

		try {
			String ptmp = "logo.title";

			// Both separator UIDs are cleared so that repeated calls leave a single logo.
			if (this.ppm.hasArea(SEPARATOR_LOGO)) {
				ppm.removeArea(SEPARATOR_LOGO);
			}
			if (this.ppm.hasArea(SEPARATOR_TEXT)) {
				ppm.removeArea(SEPARATOR_TEXT);
			}
			if (text == null) {
				text = "";
			}

			Area area = ppm.addArea(GroupId.AddressSide, SubGroupId.NOUSER_6, SEPARATOR_LOGO, AreaType.SVG);

			DS.get(getResources().getResources(), Path.create("raw", defaultSvgDoc));

			// Generate the new SVG and directly store a variant with the
			// replaced text in the ppm dir.

			Path outPath = Path.createChild(Path.create("images"), outFilename);
			// Copies the raw template from the resource data source into the project's images
			// folder, so the patched SVG belongs to the project rather than the shared resources.
			Result<?, DSErr> copyErr = getResources().getResources().execute(DataSource.IsolationLevel.Best, tr -> {
				return DS.copyBlob(tr, Path.create("raw", defaultSvgDoc), dir, outPath);
			});
			if (!copyErr.isOk()) {
				throw new PostcardEditorException(copyErr.getErr().asException());
			}

			// Reads the copy back rather than the template, then patches it in place.
			Result<String, DSErr> textR = DS.readText(dir, outPath, "UTF-8");
			if (!textR.isOk()) {
				throw new PostcardEditorException(textR.getErr().asException());
			}
			//modify
			text = textR.get().replace(ptmp, escapeXml(text));

			Result<?, DSErr> writeErr = DS.writeText(dir, outPath, "UTF-8", text);
			// The ifErr callback throws unchecked, which aborts the method before the SVG area is
			// linked.
			writeErr.ifErr((DSErr err) -> {
				throw new PostcardEditorException(err.asException());
			});

			// The SVG area references the blob id of the patched file inside the project
			// directory.
			area.getAbstraction(AreaSVG.class).setSVG(DS.get(dir, outPath).get().get(DTId.class).get());

			XMLDocument d;
			try {
				d = XML.load(text);
			} catch (Throwable t) {
				throw new PostcardEditorException(t);
			}

			// The bottom edge sits 6 units above the LeftPageCut height. The constants 6 and 500
			// are mixed directly with plane values and with the separator converted to tenths of a
			// millimetre.
			float heightMM = ppm.getPlane(GroupId.AddressSide, PlaneType.LeftPageCut).getHeight() - 6;

			float middle = (float) this.getConstructionManual().getVerticalSeparator().getValue().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

			float width = Scalar.UnitLength.parseLength(d.getDocumentElement().getAttribute("width")).floatValue();
			float height = Scalar.UnitLength.parseLength(d.getDocumentElement().getAttribute("height")).floatValue();
			// Keeps the SVG's aspect ratio at a fixed height of 500. Example: width 100 and height
			// 200 give widthMM = 250. With middle 700 the area spans left 444 to right 694, so its
			// right edge is 6 left of the separator. With heightMM 1000 it spans top 500 to bottom
			// 1000.
			float widthMM = width / height * 500;

			RectF rect = new RectF();
			rect.left = middle - widthMM - 6;
			rect.top = heightMM - 500;
			rect.bottom = heightMM;
			rect.right = rect.left + widthMM;

			area.set(rect);

		} catch (Throwable t) {
			throw new PostcardEditorException(t);
		}
	}

	/**
	 * Replaces the area's text with a single space and applies the Palmer font at normal weight,
	 * upright, 12 pt, in colour 0xff00387d.
	 */
	public static void applyPostcardStyleText(AreaHtml html) {
		HtmlTextEditorPPM ppm = HtmlTextEditorPPM.editHTML(html);
		ITypeface typeface = SkiaGraphics.getInstance().getFontManager().getFontFamily("Palmer")
				.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
		ppm.setText(" ");
		ppm.setTextSize(12, Unit.POINT);
		ppm.setColor(0xff00387d);
		ppm.setFont(typeface);
		ppm.invalidate();
	}

	/**
	 * Adds a locked image area covering the manual's outer stamp rectangle and showing
	 * fpc52_stamp.png. The area is created without a UID and renamed to STAMP_BACKGROUND at the
	 * end; removing any earlier area with that UID first keeps the rename from colliding.
	 */
	public void resetStampBackground() throws IOException {

		try {
			if (this.ppm.hasArea(UID.STAMP_BACKGROUND)) {
				ppm.removeArea(UID.STAMP_BACKGROUND);
			}

			Rect rect = prodParam.getAreaStampOuter();

			final Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), AreaType.Image);
			a.setLeft(rect.getLeft());
			a.setWidth(rect.getWidth());
			a.setTop(rect.getTop());
			a.setHeight(rect.getHeight());

			Result<DTO, DSErr> image = DS.get(getCWResources().getResources(), Path.create("raw", "fpc52_stamp.png"));
			a.getAbstraction(AreaImage.class).setImage(image.get().get(DTId.class).get());
			// Decodes only the image header to get its rotated size, which scale_stretch uses to
			// fit the image into the area.
			Dimension size = DS.read(getCWResources().getResources(), image.get().get(DTId.class).get(),
					new ExceptionalFunction<Result<Dimension, DSErr>, InputStream, IOException>() {

						@Override
						public Result<Dimension, DSErr> apply(InputStream in) throws IOException {
							try {
								return Result.ok(ImageDecoder.decodeInfo(in).getRotatedSize());
							} catch (Throwable e) {
								return Result.err(DSErr.auto(e));
							}

						}
					}).get();
			UtilWDYPPM.scale_stretch(size, a.getAbstraction(AreaImage.class), false);

			// Locks content, rotation, position, size, z-order and removal; the content stays
			// swappable.
			a.setFixedContent(true);
			a.setFixedRotation(true);
			a.setFixedTopLeft(true);
			a.setFixedWidthHeight(true);
			a.setFixedZ(true);
			a.setFixedContentSwappable(true);
			a.setFixedRemoval(true);

			ppm.changeId(a.getId(), UID.STAMP_BACKGROUND);
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * Adds two white, locked keep-out images on the address side. The right mask spans the
	 * RightPageCut inset, widened and lengthened by the bleed. If the inset is left 100, top 20,
	 * width 500, height 400 and the bleed starts at -30, -30, the mask gets left 100, width 530,
	 * top -10 and height 460.
	 */
	public void resetForegroundMasks() throws IOException {
		try {
			if (ppm.hasArea(UID_RIGHT_FOREGROUND)) {
				ppm.removeArea(UID_RIGHT_FOREGROUND);
			}
			if (ppm.hasArea(UID_RESERVED)) {
				ppm.removeArea(UID_RESERVED);
			}

			RectF singlePageBleed = ppm.getPlaneBounds(null, PlaneType.SinglePageBleed);
			RectF mRightPageCut = ppm.getPlane(null, PlaneType.RightPageCut).getInset().asRectF();
			final Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID_RIGHT_FOREGROUND,
					AreaType.Image);
			a.setLeft(mRightPageCut.left);
			a.setWidth(mRightPageCut.width() - singlePageBleed.left);
			a.setTop(mRightPageCut.top + singlePageBleed.top);
			a.setHeight(mRightPageCut.height() + -singlePageBleed.top * 2);

			// white.png is decoded once; the same image and size serve both areas.
			DTO image = DS.get(getCWResources().getResources(), Path.create("raw", "white.png")).get();
			Dimension size = DS.read(getCWResources().getResources(), image.get(DTId.class).get(),
					inputStream -> {
						return Result.ok(ImageDecoder.decodeInfo(inputStream).getRotatedSize());

					}).get();
			a.getAbstraction(AreaImage.class).setImage(image.get(DTId.class).get());
			UtilWDYPPM.scale_stretch(size, a.getAbstraction(AreaImage.class), true);

			a.setFixedContent(true);
			a.setFixedRotation(true);
			a.setFixedTopLeft(true);
			a.setFixedWidthHeight(true);
			a.setFixedZ(true);
			a.setKeepOutZone(true);

			// Reserved area from the manual, shifted and enlarged by the bleed's left value on
			// both axes. With rect 800, 50, 300, 200 and bleed left -30, it gets left 770, width
			// 330, top 50 and height 230.
			Rect rect = prodParam.getAreaReservedDPost();
			Area reserved = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID_RESERVED,
					AreaType.Image);
			reserved.setLeft(rect.getLeft() + singlePageBleed.left);
			reserved.setWidth(rect.getWidth() - singlePageBleed.left);
			reserved.setTop(rect.getTop());
			reserved.setHeight(rect.getHeight() - singlePageBleed.left);
			reserved.getAbstraction(AreaImage.class).setImage(image.get(DTId.class).get());
			UtilWDYPPM.scale_stretch(size, reserved.getAbstraction(AreaImage.class), true);
			reserved.setFixedContent(true);
			reserved.setFixedRotation(true);
			reserved.setFixedTopLeft(true);
			reserved.setFixedWidthHeight(true);
			reserved.setFixedZ(true);
			reserved.setKeepOutZone(true);

		} catch (Throwable t) {
			throw new PostcardEditorException(t);
		}
	}

	/**
	 * Overwrites "project.ppm" in the given directory with the whole current document.
	 */
	public void save(DataSourceTransaction dir) throws Exception {
		persist(dir, ppm);

	}

	private void persist(DataSourceTransaction dir, Object ppmDocument) throws Exception {
		saveProjectData(dir, Path.create("project.ppm"), ppmDocument);
	}

	/**
	 * Marshals the object into a fresh DOM whose root element is named "document" and streams it
	 * out. Errors inside the writer become an IOException, and a non-ok write result is rethrown
	 * as one.
	 */
	private void saveProjectData(DataSourceTransaction dir, Path path, Object obj) throws IOException {

		Result<?, DSErr> write = DS.write(dir, path, outputStream -> {
			try {
				XMLMarshaller marshaller = new XMLMarshaller();
				Document doc = XMLHelper.createDocument("document");

				marshaller.marshal(doc.getDocumentElement(), obj);
				XMLHelper.transform(doc, outputStream);
			} catch (Throwable t) {
				throw new IOException(t);
			}
			return Result.none();
		});
		if (!write.isOk()) {
			throw new IOException(write.getErr().asException());
		}
	}

	/**
	 * Requires an existing ARTWORK_ADDRESS area. A null address is replaced by sample values from
	 * the address layout for the locale's country and the service provider's key account, and the
	 * area is flagged as a placeholder and empty. A real address clears both flags.
	 */
	public void setAddress(Address address) {
		AreaHtmlWithAddress h = ppm.getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
		if (address == null) {
			address = new Address();
			Field.Fields fields;
			try {
				fields = resources.getAddressLayoutProvider().getFields(resources.getLocale().getCountry(),
						resources.getServiceProvider().getKeyaccount());
				address.setSalutation(fields.getField("salutation").getSampleValue());
				address.setFirstname(fields.getField("firstname").getSampleValue());
				address.setLastname(fields.getField("lastname").getSampleValue());
				address.setStreet(fields.getField("street").getSampleValue());
				address.setZip(fields.getField("zip").getSampleValue());
				address.setCity(fields.getField("city").getSampleValue());
				address.setCountry(fields.getField("country").getSampleValue());

				h.setAddress(address, PostcardMarkupGeneratorV20141215.getPostcardMarkup(this.getCWResources()));
				h.setPlaceholderAddress(true);
				h.setEmpty(true);
			} catch (IOException e) {
				throw new PostcardEditorException(e);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping, so callers can still see that the
				// thread was interrupted.
				Thread.currentThread().interrupt();
				throw new PostcardEditorException(e);
			} catch (EntityNotFoundException e) {
				throw new PostcardEditorException(e);
			}
		} else {
			h.setAddress(address, PostcardMarkupGeneratorV20141215.getPostcardMarkup(this.getCWResources()));
			h.setPlaceholderAddress(false);
			h.setEmpty(false);
		}
		h.setAddress(address, PostcardMarkupGeneratorV20141215.getPostcardMarkup(getCWResources()));
	}

	private CWResources getCWResources() {
		return resources;
	}

	/**
	 *
	 * @return the edited project document
	 */
	public ProjectDocumentPostcardV20141215 getDocument() {
		return ppm;
	}

	public ConstructionManualDirectPostcard getConstructionManual() {
		return this.prodParam;
	}

	public CWResources getResources() {
		return resources;
	}

	@Override
	public Iterator<Group> iterator() {
		return getGroups().iterator();
	}

	/**
	 * Sorts a copy, so the document's own group order is unchanged; groups are ordered ascending
	 * by logical page number.
	 */
	public List<Group> getGroups() {
		List<Group> res = new ArrayList<Group>(ppm.getGroups());
		Collections.sort(res, new Comparator<Group>() {

			@Override
			public int compare(Group o1, Group o2) {
				return o1.getId().getLogicalPageNumber() - o2.getId().getLogicalPageNumber();
			}
		});

		return res;
	}

	/**
	 * The ampersand is escaped first so that entities produced by later replacements are not
	 * escaped again; "<" becomes "&lt;", not "&amp;lt;".
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Returns the first plane whose id parses to the requested type, and throws a RuntimeException
	 * when none does.
	 */
	private Plane getDPlaneByType(List<Plane> planes, PlaneType whichPlane) {
		for (Plane plane : planes) {
			if (PlaneType.fromString(plane.getPlaneId()) == whichPlane) {
				return plane;
			}
		}
		throw new RuntimeException("unkown type in defs " + whichPlane);
	}

}
