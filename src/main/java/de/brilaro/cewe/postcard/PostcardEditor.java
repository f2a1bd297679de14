/*
 * Builds and edits the page model of a direct postcard: its two sides, the planes that bound each
 * side, and the fixed areas (stamp, address field, masks, separator logo, artwork) that sit next
 * to the user's content. The static factories either load an existing document (edit) or make an
 * empty one from a layout chosen by photo count or by layout id (create). Both look up the
 * article's construction manual, which supplies every fixed rectangle used later. All methods
 * share three fields: the resources, the document and the manual. The setters for separator and
 * sender placeholder text expect the fixed address-side areas to exist already.
 */
package de.brilaro.cewe.postcard;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scalar.UnitLength;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel.LoadFlag;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.ppm.PostcardMarkupGenerator;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.ppm.UtilEditor.TemplateProvider;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings.Mapping;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider.LayoutType;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.BackgroundRotation;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.html.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource.IsolationLevel;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Edits one postcard document; iterating it yields the document's groups ordered by logical page
 * number.
 */
public class PostcardEditor implements Iterable<Group>, ModelEditor<ProjectDocumentPostcard>{

	/**
	 * Area id of the small sender text line that setEmptySenderPlaceholderText places above the
	 * address field.
	 */
	private static final String ARTWORK_SENDER_PLACEHOLDER_TEXT = "ARTWORK_SENDER_PLACEHOLDER_TEXT";

	/**
	 * Area ID prefix of the production background areas, followed by the group name.
	 */
	private static final String PRODUCTION_BACKGROUND_ = "PRODUCTION_BACKGROUND_";
	
	/**
	 * Area ID of the opaque mask over the right page.
	 */
	public static final String UID_RIGHT_FOREGROUND = "RIGHT_FOREGROUND";
	/**
	 * Area ID of the user area which is within the stamp.
	 */
	public static final String UID_STAMP_USERAREA = UID.STAMP_USERAREA;
	/**
	 * Area ID of the opaque mask over the reserved area.
	 */
	public static final String UID_RESERVED = "RESERVED";
	

	/**
	 * Area id that setSeparator removes; only SEPARATOR_LOGO is created again afterwards.
	 */
	private static final String SEPARATOR_TEXT = "SEPARATOR_TEXT";
	/**
	 * Area id of the SVG separator logo; setEmptySenderPlaceholderText reads its top edge, so it
	 * must exist before that call.
	 */
	public static final String SEPARATOR_LOGO = "SEPARATOR_LOGO";
	
	
	/**
	 * Source of layouts, article data, raw image blobs, fonts and address layouts.
	 */
	private CWResources resources;
	/**
	 * The postcard document being edited; every area, group and plane change goes here.
	 */
	private ProjectDocumentPostcard ppm;
	/**
	 * Construction manual for the article; gives planes, layouts, photo defaults and the fixed
	 * stamp, address and reserved rectangles.
	 */
	private ConstructionManualDirectPostcard prodParam;
	
	/**
	 * Only stores the three parts; it does not touch the document, so the factories must finish
	 * setup themselves (edit refreshes stamp and planes, create builds everything through
	 * initEmpty).
	 */
	private PostcardEditor(CWResources resources, ProjectDocumentPostcard ppm, ConstructionManualDirectPostcard prodParam) throws EntityNotFoundException {
		this.resources = resources;
		this.ppm = ppm;
		this.prodParam = prodParam;

	}
	
	/**
	 * Opens an existing document: loads the manual for its article id, refills an empty stamp with
	 * the default image, then writes the manual's planes into the document again. Lookup and image
	 * read failures come back wrapped as PostcardEditorException.
	 */
	public static PostcardEditor edit(CWResources resources,ProjectDocumentPostcard postcard) throws PostcardEditorException{
		try {
			final int articleId = postcard.getArticleIdAsInt();
			ConstructionManualDirectPostcard prodParam = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId);
			final PostcardEditor pe = new PostcardEditor(resources, postcard, prodParam);
			// Runs before the plane refresh; it only touches the stamp user area, which must
			// already be in the loaded document.
			pe.updateStamp();
			pe.updatePlaneDefinitions();			
			return pe;
		} catch (EntityNotFoundException | IOException e) {
			throw new PostcardEditorException(e);
		}
	}

	/**
	 * Creates a new postcard and picks each side's layout by photo count. A null count falls back
	 * to the manual's default for that side.
	 */
	public static PostcardEditor create(CWResources resources,int articleId,Integer photoCountFront,Integer photoCountBack) throws PostcardEditorException{
		List<ArticleCategory> cat;
		try {
			cat = resources.getArticleProvider().getArticleCategories(articleId);
		} catch (EntityNotFoundException e) {
			throw new PostcardEditorException(e);
		}
		// The category check throws IllegalArgumentException directly, unwrapped, unlike the
		// lookup failures around it.
		if (!cat.contains(ArticleCategory.DirectPostcard)){
			throw new IllegalArgumentException("can only create direct postcards");
		}
		
		ConstructionManualDirectPostcard prodParam;
		try {
			prodParam = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId);
		} catch (EntityNotFoundException e) {
			throw new PostcardEditorException(e);
		}
		// The fresh document gets its article id as a decimal string, model version 1 and the
		// manual's own version as specification version.
		ProjectDocumentPostcard postcard = ProjectDocumentPostcard.createEmpty();
		postcard.setArticleId(""+articleId);
		postcard.setVersionModel(1);
		postcard.setVersionSpecification(prodParam.getVersion());

		try {
			PostcardEditor pc = new PostcardEditor(resources, postcard, prodParam);
			pc.initEmpty(photoCountFront, photoCountBack);
			return pc;
		} catch (Exception e) {
			throw new PostcardEditorException(e);
		}
	}
	
	/**
	 * Creates a new postcard from explicit layout ids, optional background image ids, and text and
	 * image ids. The arrays are handed out in order to the template's text and image areas.
	 */
	public static PostcardEditor create(CWResources resources,int articleId,String layoutIdFront,String layoutIdBack,String pictureBgFront,String pictureBgBack, String[] textContentFront,String[] textContentBack, String[] imagesFront, String[] imagesBack) throws PostcardEditorException{
		List<ArticleCategory> cat;
		try {
			cat = resources.getArticleProvider().getArticleCategories(articleId);
		} catch (EntityNotFoundException e) {
			throw new PostcardEditorException(e);
		}
		if (!cat.contains(ArticleCategory.DirectPostcard)){
			throw new IllegalArgumentException("can only create direct postcards");
		}
		
		ConstructionManualDirectPostcard prodParam;
		try {
			prodParam = resources.getConstructionManualsProvider().getConstructionManualDirectPostcard(articleId);
		} catch (EntityNotFoundException e) {
			throw new PostcardEditorException(e);
		}
		ProjectDocumentPostcard postcard = ProjectDocumentPostcard.createEmpty();
		postcard.setArticleId(""+articleId);
		postcard.setVersionModel(1);
		postcard.setVersionSpecification(prodParam.getVersion());

		try {
			PostcardEditor pc = new PostcardEditor(resources, postcard, prodParam);
			pc.initEmpty(layoutIdFront,layoutIdBack,pictureBgFront,pictureBgBack,textContentFront,textContentBack,imagesFront,imagesBack);
			return pc;
		} catch (Exception e) {
			throw new PostcardEditorException(e);
		}
	}
		
	/**
	 * Only acts when the stamp user area has no content: it locks removal and allows swapping,
	 * then puts the default stamp image in.
	 */
	protected void updateStamp() throws IOException{
		final Area a = ppm.getArea(UID.STAMP_USERAREA);
		if (UtilArea.isEmpty(a)){
			a.getMarkerHelper().setFixedRemovalContent(true);
			a.getMarkerHelper().setFixedContentSwappable(true);
			setStampDefaultImage();
		}
	}
	
	/**
	 * Puts the bundled default motif into the stamp user area. It reads the image's rotated pixel
	 * size so the image can be scaled and center-cropped to fill the area. The area must already
	 * carry the id UID.STAMP_USERAREA.
	 */
	protected void setStampDefaultImage() throws IOException{
		Id imageId = CWResourcesFactory.getRAWResource("motive_postcard_01.png");
		AreaImage ai = ppm.getArea(UID.STAMP_USERAREA).getAbstraction(AreaImage.class);
		ai.setImage(imageId);
		
		
		Result<Dimension, DSErr> res = DS.read(getCWResources().getResources(), imageId, stream -> Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize()));
		// get() on the read result gives the decoded size; a failed read is not handled here.
		Dimension dim = res.get();
		
		UtilWDYPPM.scale_cropCenter(dim, ai);
	}
	
	/**
	 * Copies every plane in the manual into the document, keyed by the type parsed from its plane
	 * id. Every plane is linked to the address side. All but the left and right page cut planes
	 * are also linked to the image side, so only the address side sees the two-page split.
	 */
	private void updatePlaneDefinitions() {
		/*
		 * Put each plane (for this article) into the ppm.
		 * Then connect this plane to the proper groups.
		 */
		for(Plane plane : prodParam.getPlanes()){
			de.brilaro.cewe.wdyppm.v1.Plane ppmPlane = new de.brilaro.cewe.wdyppm.v1.Plane(plane.asRectF());
			ppm.putPlane(null, PlaneType.fromString(plane.getPlaneId()), ppmPlane);
			if(ppmPlane.getId() != PlaneType.LeftPageCut && ppmPlane.getId() != PlaneType.RightPageCut) {
				ppm.connectPlane(GroupId.ImageSide, PlaneType.fromString(plane.getPlaneId()));
			}
			ppm.connectPlane(GroupId.AddressSide, PlaneType.fromString(plane.getPlaneId()));
		}
		
	}

	@Deprecated
	public List<String> setProductionBackground(GroupId groupId, Id id) {
		return setProductionBackground(groupId,id,BackgroundRotation.R0);
	}
	
	/**
	 * Replaces the production background of one side and returns the ids of the areas it created.
	 * Its area id is the prefix plus the group name, so each side holds at most one. A null id
	 * just removes the old one and returns an empty list. Otherwise one area is added, centered,
	 * with the given rotation and sized to the side's single-page bleed bounds.
	 */
	public List<String> setProductionBackground(GroupId groupId, Id id, BackgroundRotation rotation) {
		
		final String uid = PRODUCTION_BACKGROUND_ + groupId.name();
		
		if (ppm.hasArea(uid)) {
			ppm.removeArea(uid);
		}
		
		if (id == null ) {
			return new ArrayList<String>(0);
		}
		
		final Area a = ppm.addArea(groupId, SubGroupId.USER(), uid, AreaType.ProductionBackground);
		final AreaProductionBackground pb = a.getAbstraction(AreaProductionBackground.class);
		pb.setBackground(id);
		pb.setAlignment(BackgroundAlignment.CENTER2);
		pb.setRotation(rotation);
		pb.getArea().set(ppm.getPlaneBounds(groupId, PlaneType.SinglePageBleed));
		
		ArrayList<String> result = new ArrayList<>(1);
		result.add(a.getId());
		return result;
	}
	
	
	/**
	 * Rebuilds the separator logo on the address side. The raw SVG template is copied into the
	 * user's images folder inside tx, and its "logo.title" placeholder is replaced by the escaped
	 * text. The stored SVG becomes the area's content, and the area is sized from the SVG's own
	 * width and height. Any failure is thrown as PostcardEditorException.
	 */
	public void setSeparator(String text, DataSourceTransaction tx) throws PostcardEditorException{
		try{
			if (ppm.hasArea(SEPARATOR_LOGO)){
				ppm.removeArea(SEPARATOR_LOGO);
			}
			if (ppm.hasArea(SEPARATOR_TEXT)){
				ppm.removeArea(SEPARATOR_TEXT);
			}
			// Null becomes empty text, so the string replace below always gets a non-null
			// argument.
			if (text == null){
				text="";
			}
			
			
			final Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.NOUSER_6, SEPARATOR_LOGO, AreaType.SVG);
			
			XMLDocument doc;
			final Path destination = Path.createChild(Path.create("images"), "separator_logo.svg");
			{	// copy file to user data directory 
				// The copy runs in its own transaction on the resources data source, reading the
				// raw template and writing to destination through the caller's tx.
				Result<Long, DSErr> res = getResources().getResources().execute(IsolationLevel.Best, t->{
					return DS.copyBlob(t, Path.create("raw", "cewe_logo_portrait_cewe_variable_text.svg"), tx, destination);
				});
				if (!res.isOk()){
					throw new PostcardEditorException(res.getErr().asException());
				}
			}
			final String svgStr;
			{	// prepare doc for size querying
				Result<String, DSErr> res = DS.readText(tx, destination, "UTF-8");
				if (!res.isOk()){
					throw new PostcardEditorException(res.getErr().asException());
				}
				// The text is escaped before replacing, so characters such as & or < in the sender
				// text cannot break the SVG markup that is parsed again below.
				svgStr = res.get().replace("logo.title", escapeXml(text));
				
				DS.writeText(tx, destination, "UTF-8", svgStr).ifErr(err -> {
					throw new PostcardEditorException(err.asException());
				});
				// Reads the stored blob back to get its id; the area refers to the blob by that
				// id, not by path.
				DTO dtoRead = DS.get(tx, destination).get();
				Id id = dtoRead.get(DTId.class).get();
				AreaSVG as = a.getAbstraction(AreaSVG.class);
				as.setSVG(id);
			}
			// The same edited string is parsed again here only to read the root element's width
			// and height for sizing.
			try {
				doc = XML.load(svgStr);
			} catch (Throwable e) {
				throw new PostcardEditorException(e);
			}
			
			// Fixed logo height; the width follows the SVG aspect ratio.
			final float height = 500;
			
			// The logo's bottom edge sits just above the bottom of the address side's left page
			// cut plane.
			float bottomY = ppm.getPlane(GroupId.AddressSide, PlaneType.LeftPageCut).getHeight() - 9;
			// Right edge reference, read in tenths of a millimetre from the manual's vertical
			// separator position.
			float startX = (float) getConstructionManual().getVerticalSeparator().getValue().getAs(UnitLength.TenthsOfAMillimeter).getValue();
			
			

			Scalar<UnitLength> width = UnitLength.parseLength(doc.getDocumentElement().getAttribute("width"));
			Scalar<UnitLength> height2 = UnitLength.parseLength(doc.getDocumentElement().getAttribute("height"));
			float h;
			float w;
			h = height;
			// Width keeps the aspect ratio. Example: an SVG of width 200 and height 400 gives w =
			// 0.5 * 500 = 250. With startX 1480 the rectangle spans left 1224 to right 1474, a gap
			// of 6 before the separator.
			w = (width.floatValue()/height2.floatValue())*h;
			
			RectF rect = new RectF();
			rect.left = startX - w - 6;
			rect.top = bottomY-h;
			rect.bottom = bottomY;
			rect.right = rect.left + w;
			
			a.set(rect);
		}
		catch (Exception e){
			throw new PostcardEditorException(e);
		}
	}

	/**
	 * Adds one line of small sender text on the address side, replacing any earlier one. Its top
	 * matches the separator logo's top, and it stretches from the address field's left edge to the
	 * stamp's right edge. The separator, address and stamp background areas must already exist.
	 */
	public void setEmptySenderPlaceholderText(String txt){
		
		if (ppm.hasArea(ARTWORK_SENDER_PLACEHOLDER_TEXT)){
			ppm.removeArea(ARTWORK_SENDER_PLACEHOLDER_TEXT);
		}

		Area separator = ppm.getArea(SEPARATOR_LOGO);
		Area address = ppm.getArea(UID.ARTWORK_ADDRESS);
		Area stamp = ppm.getArea(UID.STAMP_BACKGROUND);

		de.brilaro.cewe.wdyppm.v1.Plane left = new de.brilaro.cewe.wdyppm.v1.Plane(getDPlaneByType(getConstructionManual().getPlanes(), PlaneType.SinglePageCut).asRectF());
		
		float top = separator.getTop();
		float height = 40;
		
		Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.NOUSER_6, ARTWORK_SENDER_PLACEHOLDER_TEXT, AreaType.Html);

		a.setTop(top);
		a.setHeight(height);
		
		a.setLeft(address.getLeft());
		// Width reaches the stamp's right edge. Example: address left 100, stamp left 1200 and
		// stamp width 300 give width 1500 - 100 = 1400.
		a.setWidth(stamp.getLeft() + stamp.getWidth() - a.getLeft());
		
		
		// Automatic text sizing is capped at 6, the same size set explicitly below, so the text
		// can shrink but not grow.
		a.getAbstraction(AreaHtml.class).setAutomaticallyManagedTextSize(true);
		a.getAbstraction(AreaHtml.class).setMaxAutoTextSize(6);
		
		HtmlTextEditorPPM textTool = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
		
		textTool.setText(txt);
		ITypeface typeface = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
		textTool.setFont(typeface);
		textTool.setTextSize(6, Unit.POINT);
		textTool.setColor(0xff000000);
		
		// Applies the text, font, size and color to the area after all of them have been set.
		textTool.invalidate();
		
	}
	
	/**
	 * Builds a new postcard from photo counts. It adds both groups with every subgroup, writes the
	 * planes, picks one layout per side, then hands the rest to applyLayoutData with no text or
	 * image content.
	 */
	private void initEmpty(Integer photoCountFront, Integer photoCountBack)
			throws EntityNotFoundException, IOException {

		// create all groups  
		{
			ppm.addGroup(GroupId.ImageSide);
			for (SubGroupId subgroupId : SubGroupId.values() ) {
				ppm.addSubGroup(GroupId.ImageSide, subgroupId);
			}
			ppm.addGroup(GroupId.AddressSide);
			for (SubGroupId subgroupId : SubGroupId.values() ) {
				ppm.addSubGroup(GroupId.AddressSide, subgroupId);
			}
		}
		
		
		updatePlaneDefinitions();
		
		if (photoCountFront == null){
			photoCountFront = prodParam.getDefaultPhotoCount().getFront();
		}
		if (photoCountBack == null){
			photoCountBack = prodParam.getDefaultPhotoCount().getBack();
		}
		
		// The front choice starts from the first listed layout whatever its side, so a layout is
		// always set even if no image-side layout qualifies. The back choice starts null, which
		// applyLayoutData handles with a single plain text area.
		Layout layoutFront = prodParam.getLayouts().get(0);
		Layout layoutBack = null;
		
		// Each later layout whose photo count does not exceed the wanted count replaces the
		// earlier choice, so the last qualifying one in list order wins. Example: with count 2 and
		// image-side layouts holding 1, 3 and 2 photos in that order, the 2-photo layout is
		// chosen.
		for (Layout layout : prodParam.getLayouts()) {
			if( layout.getGroupId().equals(GroupId.ImageSide.name())){
				if(layoutFront == null || layout.getPhotos() <= photoCountFront) {
					layoutFront = layout;
				}
			}
			if (layout.getGroupId().equals(GroupId.AddressSide.name())) {
				if(layoutBack == null || layout.getPhotos() <= photoCountBack) {
					layoutBack = layout;
				}
			}
		}
		
		applyLayoutData(layoutFront, layoutBack, null, null, null, null);
		
	}
	
	/**
	 * Fills both sides of a fresh document. It applies the front template (and the back one if
	 * present), fills their text and image areas, then adds the fixed parts in a set order:
	 * foreground masks, stamp background, stamp user area, address-side artwork, and the address
	 * placeholder. The order matters: the stamp image step needs UID.STAMP_USERAREA to exist
	 * first.
	 */
	private void applyLayoutData(Layout layoutFront, Layout layoutBack, String[] textContentFront, String[] textContentBack, String[] imagesFront, String[] imagesBack) throws EntityNotFoundException, IOException {
		// Gives setTemplate the rotated pixel size of an image by decoding its header from the
		// resource pool; any failure comes back as IOException.
		ImgDimProvider imgDimProvider = new ImgDimProvider() {
			@Override
			public Dimension getRotImageSize(Id id) throws IOException {
				try {
					return UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), getCWResources().getVFSPool(), id, new LoadFlag[0]).get().getRotatedSize();
				} catch (Throwable e) {
					throw new IOException(e);
				}
			}
		};
		// Safe-zone plane built straight from the manual, used below for the inset of the plain
		// back text area.
		de.brilaro.cewe.wdyppm.v1.Plane safeZoneRef = new de.brilaro.cewe.wdyppm.v1.Plane(getDPlaneByType(getConstructionManual().getPlanes(), PlaneType.SinglePageSafe).asRectF());


		Template layoutTemplateFront = resources.getLayoutProvider().getTemplateById(layoutFront.getLayoutId());
		Template layoutTemplateBack = null;
		if (layoutBack != null) {
			layoutTemplateBack = resources.getLayoutProvider().getTemplateById(layoutBack.getLayoutId());
		}
		
		RectF cutZone = ppm.getPlaneBounds(null, PlaneType.SinglePageCut);
		RectF safeZone = ppm.getPlaneBounds(null, PlaneType.SinglePageSafe);
		RectF bleedZone = ppm.getPlaneBounds(null, PlaneType.SinglePageBleed);

		
		// Applies the front template to the image side and returns the ids of the areas it added,
		// in template order; the text and image assignments below follow that order.
		String[] addedAreas = UtilEditor.setTemplate(ppm, GroupId.ImageSide, imgDimProvider, layoutTemplateFront, null, new TemplateProvider() {
			
			// The front template callback answers true for every area; the back one below answers
			// false.
			@Override
			public boolean isAreaInPlane(Area area, RectF rect) {
				return true;
			}
		}, cutZone, safeZone, bleedZone, Orientation.DEFAULT, new EmptyPostcardOperations(imgDimProvider));

		// Text areas get content by their position among the text areas only. Example: with two
		// strings and three text areas, the third gets the default style with a single space.
		if (textContentFront != null) {
			int i = 0;
			for (String uid : addedAreas) {
				if (ppm.getArea(uid).getType().equals(AreaType.Html)) {
					AreaHtml ah = ppm.getArea(uid).getAbstraction(AreaHtml.class);
					// set front side text content
					if (textContentFront != null && i < textContentFront.length) {
						applyPostcardStyleText(ah, textContentFront[i]);
					} else {
						applyPostcardStyleText(ah, null);
					}
					i++;
				}
			}
		} else {
			for (String uid : addedAreas) {
				if (ppm.getArea(uid).getType().equals(AreaType.Html)) {
					AreaHtml ah = ppm.getArea(uid).getAbstraction(AreaHtml.class);
					applyPostcardStyleText(ah, null);
				}
			}
		}
		
		// Image areas past the end of the array keep what the template gave them. An image whose
		// id cannot be parsed or read is cleared and logged, and the rest continue.
		if (imagesFront != null) {
			int i = 0;
			for (String uid : addedAreas) {
				if (ppm.getArea(uid).getType().equals(AreaType.Image)) {
					AreaImage ah = ppm.getArea(uid).getAbstraction(AreaImage.class);
					// set front side image
					if ( i < imagesFront.length) {
						try {
							ah.setImage(Id.parse(imagesFront[i]).get());
							// Its size is read through the default VFS to scale and center-crop
							// the image into its area; if the read fails the image stays set
							// unscaled.
							Result<Dimension, DSErr> res = DS.read(VFS.getDefault(), ah.getImage(), new ExceptionalFunction<Result<Dimension, DSErr>, InputStream, IOException>() {

								@Override
								public Result<Dimension, DSErr> apply(InputStream instream) throws IOException {
									try {
										return Result.ok(ImageDecoder.decodeInfo(instream).getRotatedSize());
									} catch (Throwable e) {
										return Result.err(DSErr.auto(e));
									}
								}
							});
							if (res.isOk()) {
								UtilWDYPPM.scale_cropCenter(res.get(), ah);
							} else {
								LoggerFactory.getLogger(PostcardEditor.class).info("failed to wrap image", res.getErr().asException());
							}
						} catch (Throwable e) {
							LoggerFactory.getLogger(PostcardEditor.class).info("image uri is broken, continuing without image", e);
							//clear
							ah.setImage(null);
						}
					}
					i++;
				}
			}
		}

		// Without a back layout, one empty text area fills the top of the page. It runs from the
		// safe-zone inset, keeps the same margin on both sides, and goes down to the top of the
		// reserved area.
		if (layoutTemplateBack == null) {
			Area addressArea = ppm.addArea(GroupId.AddressSide, SubGroupId.USER(), AreaType.Html);
			AreaHtml ah = addressArea.getAbstraction(AreaHtml.class);
			ah.setEmpty(true);
			
			RectF pageBounds = ppm.getPlane(null, PlaneType.LeftPageCut).getInset().asRectF();
			Rect addressReferenceRect = getConstructionManual().getAreaReservedDPost();
			
			addressArea.setLeft(safeZoneRef.getInset().getLeft());
			addressArea.setTop(safeZoneRef.getInset().getTop());
			// Example: page width 1480 and left inset 50 give width 1380. A reserved-area top of
			// 700 with top inset 50 gives height 650.
			addressArea.setWidth(pageBounds.width()-safeZoneRef.getInset().getLeft()*2);
			addressArea.setHeight(addressReferenceRect.getTop()-addressArea.getTop());
			
			applyPostcardStyleText(ah, null);
			
		} else {
			// Applies the back template to the address side; addedAreas now holds the back ids for
			// the loops below.
			addedAreas = UtilEditor.setTemplate(ppm, GroupId.AddressSide, imgDimProvider, layoutTemplateBack, null, new TemplateProvider() {
				@Override
				public boolean isAreaInPlane(Area area, RectF rect) {
					return false;
				}
			}, cutZone, safeZone, bleedZone, Orientation.DEFAULT, new EmptyPostcardOperations(imgDimProvider));
			if (textContentBack != null) {
				int i = 0;
				for (String uid : addedAreas) {
					if (ppm.getArea(uid).getType().equals(AreaType.Html)) {
						AreaHtml ah = ppm.getArea(uid).getAbstraction(AreaHtml.class);
						// set back side text content
						if (textContentBack != null && i < textContentBack.length) {
							applyPostcardStyleText(ah, textContentBack[i]);
						} else {
							applyPostcardStyleText(ah, null);
						}
						i++;
					}
				}
			} else {
				for (String uid : addedAreas) {
					if (ppm.getArea(uid).getType().equals(AreaType.Html)) {
						AreaHtml ah = ppm.getArea(uid).getAbstraction(AreaHtml.class);
						applyPostcardStyleText(ah, null);
					}
				}
			}
			if (imagesBack != null) {
				int i = 0;
				for (String uid : addedAreas) {
					if (ppm.getArea(uid).getType().equals(AreaType.Image)) {
						AreaImage ah = ppm.getArea(uid).getAbstraction(AreaImage.class);
						// set back side image
						if ( i < imagesBack.length) {
							try {
								ah.setImage(Id.parse(imagesBack[i]).get());
								Result<Dimension, DSErr> res = DS.read(VFS.getDefault(), ah.getImage(), new ExceptionalFunction<Result<Dimension, DSErr>, InputStream, IOException>() {

									@Override
									public Result<Dimension, DSErr> apply(InputStream instream) throws IOException {
										try {
											return Result.ok(ImageDecoder.decodeInfo(instream).getRotatedSize());
										} catch (Throwable e) {
											return Result.err(DSErr.auto(e));
										}
									}
								});
								if (res.isOk()) {
									UtilWDYPPM.scale_cropCenter(res.get(), ah);
								} else {
									LoggerFactory.getLogger(PostcardEditor.class).info("failed to wrap image", res.getErr().asException());
								}
							} catch (Throwable e) {
								LoggerFactory.getLogger(PostcardEditor.class).info("image uri is broken, continuing without image", e);
								// clear
								ah.setImage(null);
							}
						}
						i++;
					}
				}
			}
		}
		
		// mask

		resetForegroundMasks();
		
		
		resetStampBackground();
		
		//stamp user area
		{

			// The stamp user area takes the manual's inner stamp rectangle and is locked against
			// moving, resizing, rotating, reordering and removal. Its content can be swapped but
			// not removed.
			Rect area = getConstructionManual().getAreaStampInner();
			Area userArea = ppm.addArea(GroupId.AddressSide, SubGroupId.USER_FOREGROUND(), AreaType.Image);
			userArea.setLeft(area.getLeft());
			userArea.setWidth(area.getWidth());
			userArea.setTop(area.getTop());
			userArea.setHeight(area.getHeight());
			userArea.getMarkerHelper().setFixedRemovalContent(true);
			userArea.getMarkerHelper().setFixedContentSwappable(true);
			userArea.getMarkerHelper().setFixedRotation(true);
			userArea.getMarkerHelper().setFixedTopLeft(true);
			userArea.getMarkerHelper().setFixedWidthHeight(true);
			userArea.getMarkerHelper().setFixedZ(true);
			userArea.getMarkerHelper().setFixedRemovalArea(true);
			// Renamed to the well-known id before setStampDefaultImage, which looks the area up by
			// that id.
			ppm.changeId(userArea.getId(), UID.STAMP_USERAREA);
			setStampDefaultImage();
		}

		// address side artwork
		{
			
			// Address-side artwork fills the single-page cut height from its top inset. Its width
			// comes from the image aspect ratio and it is aligned to the right inset. Example: a
			// 400 by 800 image and height 1000 give width 500 and left = right inset - 500.
			de.brilaro.cewe.wdyppm.v1.Plane refPlane = new de.brilaro.cewe.wdyppm.v1.Plane(getDPlaneByType(getConstructionManual().getPlanes(), PlaneType.SinglePageCut).asRectF());
			Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.NOUSER_6, AreaType.Image);
			
			DTO dto = DS.get(getCWResources().getResources(), Path.create("raw", "artwork_postcard_fpc52.png")).get();
			Result<Dimension, DSErr> res = DS.read(getCWResources().getResources(), dto.get(DTId.class).get(), stream -> Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize()));
			Dimension refDim = res.get();
			
			a.setTop((refPlane.getInset().getTop()));
			a.setHeight(refPlane.getHeight());
			float scale = (float)refDim.getWidth() / (float)refDim.getHeight();
			a.setWidth(scale*a.getHeight());
			a.setLeft(refPlane.getInset().getRight() - a.getWidth());
			
			
			
			AreaImage ai = a.getAbstraction(AreaImage.class);
			ai.setImage(dto.get(DTId.class).get());
			a.getMarkerHelper().setFixedRemovalContent(true);
			a.getMarkerHelper().setFixedRotation(true);
			a.getMarkerHelper().setFixedTopLeft(true);
			a.getMarkerHelper().setFixedWidthHeight(true);
			a.getMarkerHelper().setFixedZ(true);
			// Stretches the artwork image to the area; the false flag is passed as is, and the
			// masks below pass true.
			UtilWDYPPM.scale_stretch(refDim, a.getAbstraction(AreaImage.class), false);
			ppm.changeId(a.getId(), UID.ARTWORK_POSTCARD_ADDRESSSIDE_BACKGROUND);
			
		}

		{
			// address placeholder area
			Rect placeHolder = getConstructionManual().getAreaAddress();
			// Address field on the manual's address rectangle, locked in place but with removable,
			// swappable content.
			Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.USER_FOREGROUND(), AreaType.HtmlWithAddress);
			a.setLeft(placeHolder.getLeft());
			a.setWidth(placeHolder.getWidth());
			a.setTop(placeHolder.getTop());
			a.setHeight(placeHolder.getHeight());
			
			a.getMarkerHelper().setFixedRemovalContent(false);
			a.getMarkerHelper().setFixedContentSwappable(true);
			a.getMarkerHelper().setFixedRemovalArea(true);
			a.getMarkerHelper().setFixedRotation(true);
			a.getMarkerHelper().setFixedTopLeft(true);
			a.getMarkerHelper().setFixedWidthHeight(true);
			a.getMarkerHelper().setFixedZ(true);
			
			// Fills the field with sample values from the country's address layout. An interrupt
			// restores the thread's interrupted flag and the field keeps no address.
			try {
				Address defaultAddress = getAddressExample(resources);
				a.getAbstraction(AreaHtmlWithAddress.class).setAddress(defaultAddress, PostcardMarkupGenerator.getPostcardMarkup(getCWResources()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			ppm.changeId(a.getId(), UID.ARTWORK_ADDRESS);
			AreaHtmlWithAddress ahwa = a.getAbstraction(AreaHtmlWithAddress.class);
			// Marks the shown address as a placeholder; setAddress changes this flag later.
			ahwa.setPlaceholderAddress(true);
		}
		
	}
	
	/**
	 * Like the photo-count initEmpty, but it picks layouts by id, passes content through, and can
	 * add production backgrounds afterwards. Background ids are parsed with get(), so a malformed
	 * id fails the whole create.
	 */
	private void initEmpty(String layoutIdFront,String layoutIdBack,String pictureBgFront,String pictureBgBack, String[] textContentFront,String[] textContentBack, String[] imagesFront, String[] imagesBack)
			throws EntityNotFoundException, IOException {
		
		// create all groups  
		{
			ppm.addGroup(GroupId.ImageSide);
			for (SubGroupId subgroupId : SubGroupId.values() ) {
				ppm.addSubGroup(GroupId.ImageSide, subgroupId);
			}
			ppm.addGroup(GroupId.AddressSide);
			for (SubGroupId subgroupId : SubGroupId.values() ) {
				ppm.addSubGroup(GroupId.AddressSide, subgroupId);
			}
		}
		
		
		updatePlaneDefinitions();
		
		Layout layoutFront = prodParam.getLayouts().get(0);
		Layout layoutBack = null;
		
		for(Layout layout : prodParam.getLayouts()) {
			if( layout.getGroupId().equals(GroupId.ImageSide.name())){
				// Each later layout of the side whose id matches replaces the choice. An unknown
				// front id leaves the first listed layout, and an unknown back id leaves the first
				// address-side layout.
				if(layoutFront == null || layout.getLayoutId().equals(layoutIdFront) ) {
					layoutFront = layout;
				}
			}
			if (layout.getGroupId().equals(GroupId.AddressSide.name())) {
				if(layoutBack == null || layout.getLayoutId().equals(layoutIdBack) ) {
					layoutBack = layout;
				}
			}
		}

		applyLayoutData(layoutFront, layoutBack, textContentFront, textContentBack, imagesFront, imagesBack);
		
		if (pictureBgFront != null) {
			setProductionBackground(GroupId.ImageSide, Id.parse(pictureBgFront).get(), BackgroundRotation.R0);
		}
		if (pictureBgBack != null) {
			setProductionBackground(GroupId.AddressSide, Id.parse(pictureBgBack).get(), BackgroundRotation.R0);
		}
	}


	/**
	 * applies the intended default text style (and the given text) for both sides
	 */
	public static void applyPostcardStyleText(AreaHtml ah, String htmlString) {
		HtmlTextEditorPPM textTool = HtmlTextEditorPPM.editHTML(ah);
		
		ITypeface typeface2 = SkiaGraphics.getInstance().getFontManager().getFontFamily("Palmer").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
		int color = 0xFF00387D;
		if (htmlString != null) {
			textTool.setText(htmlString);
		} else {
			textTool.setText(" ");
		}
		textTool.setTextSize(12, Unit.POINT);
		textTool.setColor(color);// dark blue
		textTool.setFont(typeface2);
		textTool.invalidate();
	}

	/**
	 * Rebuilds the stamp frame image on the manual's outer stamp rectangle, replacing any earlier
	 * one. The frame is stretched to fit, locked against change, and stored under
	 * UID.STAMP_BACKGROUND.
	 */
	public void resetStampBackground() throws IOException {
		if (ppm.hasArea(UID.STAMP_BACKGROUND)) {
			ppm.removeArea(UID.STAMP_BACKGROUND);
		}
		Rect area = getConstructionManual().getAreaStampOuter();
		Area userArea = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), AreaType.Image);
		userArea.setLeft(area.getLeft());
		userArea.setWidth(area.getWidth());
		userArea.setTop(area.getTop());
		userArea.setHeight(area.getHeight());
		
		DTO dto = DS.get(getCWResources().getResources(), Path.create("raw", "fpc52_stamp.png")).get();
		userArea.getAbstraction(AreaImage.class).setImage(dto.get(DTId.class).get());
		
		Result<Dimension, DSErr> res = DS.read(getCWResources().getResources(), dto.get(DTId.class).get(), stream -> Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize()));
		Dimension refDim = res.get();
		
		
		UtilWDYPPM.scale_stretch(refDim, userArea.getAbstraction(AreaImage.class), false);
		userArea.getMarkerHelper().setFixedRemovalContent(true);
		userArea.getMarkerHelper().setFixedRotation(true);
		userArea.getMarkerHelper().setFixedTopLeft(true);
		userArea.getMarkerHelper().setFixedWidthHeight(true);
		userArea.getMarkerHelper().setFixedZ(true);
		userArea.getMarkerHelper().setFixedContentSwappable(true);
		userArea.getMarkerHelper().setFixedRemovalArea(true);
		ppm.changeId(userArea.getId(), UID.STAMP_BACKGROUND);
	}

	/**
	 * Rebuilds two solid white keep-out masks on the address side: one over the right page and one
	 * over the reserved area. It then redefines the address side's Spawn plane as the region left
	 * of the right page and above the reserved area. Earlier masks are removed first, so it can
	 * run more than once.
	 */
	public void resetForegroundMasks() throws IOException {
		if (ppm.hasArea(UID_RIGHT_FOREGROUND)) {
			ppm.removeArea(UID_RIGHT_FOREGROUND);
		}
		if (ppm.hasArea(UID_RESERVED)) {
			ppm.removeArea(UID_RESERVED);
		}
		
		RectF bleed = ppm.getPlaneBounds(null, PlaneType.SinglePageBleed);
		
		RectF pageBounds = ppm.getPlane(null, PlaneType.RightPageCut).getInset().asRectF();
		DTO dto;
		Dimension refDim;
		{

			Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID_RIGHT_FOREGROUND, AreaType.Image);
			
			a.setLeft(pageBounds.left);
			// Trims the mask by the bleed offsets. Example: page top 0, height 1000 and bleed.top
			// 30 give top 30 and height 1000 - 60 = 940.
			a.setWidth(pageBounds.width()- bleed.left);
			a.setTop(pageBounds.top + bleed.top);
			a.setHeight(pageBounds.height() + bleed.top*-2);
			
			// The white image and its size are read once and reused for the reserved mask.
			dto = DS.get(getCWResources().getResources(), Path.create("raw", "white.png")).get();
			Result<Dimension, DSErr> res = DS.read(getCWResources().getResources(), dto.get(DTId.class).get(), stream -> Result.ok(ImageDecoder.decodeInfo(stream).getRotatedSize()));
			refDim = res.get();
			
			a.getAbstraction(AreaImage.class).setImage(dto.get(DTId.class).get());
			UtilWDYPPM.scale_stretch(refDim, a.getAbstraction(AreaImage.class), true);
			
			a.getMarkerHelper().setFixedRemovalContent(true);
			a.getMarkerHelper().setFixedRotation(true);
			a.getMarkerHelper().setFixedTopLeft(true);
			a.getMarkerHelper().setFixedWidthHeight(true);
			a.getMarkerHelper().setFixedZ(true);
			a.getMarkerHelper().setKeepOutZone(true);
			a.getMarkerHelper().setIsSolid(true);
		}
		
		{
			// reserved
			Rect placeHolder = getConstructionManual().getAreaReservedDPost();
			Area a = ppm.addArea(GroupId.AddressSide, SubGroupId.ARTWORK_FOREGROUND(), UID_RESERVED, AreaType.Image);
			// The reserved mask is shifted right by bleed.left and made shorter by bleed.left,
			// using only the left bleed offset for both sizes.
			a.setLeft(placeHolder.getLeft()+ bleed.left);
			a.setWidth(placeHolder.getWidth()-bleed.left);
			a.setTop(placeHolder.getTop());
			a.setHeight(placeHolder.getHeight()-bleed.left);
			
			a.getAbstraction(AreaImage.class).setImage(dto.get(DTId.class).get());
			UtilWDYPPM.scale_stretch(refDim, a.getAbstraction(AreaImage.class), true);
			
			
			a.getMarkerHelper().setFixedRemovalContent(true);
			a.getMarkerHelper().setFixedRotation(true);
			a.getMarkerHelper().setFixedTopLeft(true);
			a.getMarkerHelper().setFixedWidthHeight(true);
			a.getMarkerHelper().setFixedZ(true);
			a.getMarkerHelper().setKeepOutZone(true);
			a.getMarkerHelper().setIsSolid(true);
			
		}
		
		
		
		// spawn plane
		{
			RectF pc = ppm.getPlaneBounds(null, PlaneType.SinglePageCut);
			Rect reserved = getConstructionManual().getAreaReservedDPost();
			
			// Spawn plane spans from the cut rectangle's top-left to the right page's left edge
			// horizontally and to the reserved area's top vertically.
			de.brilaro.cewe.wdyppm.v1.Plane p = new de.brilaro.cewe.wdyppm.v1.Plane(new RectF(pc.left, pc.top, pageBounds.left, reserved.getTop()));
			
			ppm.putPlane(GroupId.AddressSide, PlaneType.Spawn, p);
		}
	}
	
	/**
	 * Builds a sample address from the postcard address layout for the locale's country and the
	 * provider's key account. Each layout field with a known mapping and accessor gets its sample
	 * value, and fields without one are skipped. The country code is set in upper case.
	 */
	public static Address getAddressExample(CWResources resources) throws EntityNotFoundException, IOException, InterruptedException {
		Address addr = new Address();
		
		de.brilaro.cewe.resources.address_layouts.xml.Layout layout = resources.getAddressLayoutProvider().getAddressLayout(LayoutType.POSTCARD, resources.getLocale().getCountry(), resources.getServiceProvider().getKeyaccount());
		
		AddressFieldMappings mapper = AddressFieldMappings.get();
		
		for(Field field : layout.getFields()){
			Mapping mapping = mapper.getMappingByLayoutField(field.getName());
			if(mapping != null){
				if(mapping.ppmAccessor != null){
					try {
						mapping.ppmAccessor.set(addr, field.getSampleValue());
					} catch (IllegalAccessException e) {
						// A failed reflective write stops the whole build as an unchecked
						// exception.
						throw new RuntimeException(e);
					}
				}
			}
		}
		addr.setIsoCountry(resources.getLocale().getCountry().toUpperCase());
		return addr;
	}
	
	/**
	 * Sets the real address, or with null shows the sample address as placeholder. The flags tell
	 * the two cases apart: a placeholder is marked as placeholder and empty, a real address as
	 * neither. Needs the address area to exist.
	 */
	public void setAddress(Address address){
		AreaHtmlWithAddress addressArea = ppm.getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
		if (address == null){
			//Hides the text and shows the placeholder
			try {
				address = getAddressExample(resources);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new PostcardEditorException(e);
			}
			catch (Exception e){
				throw new PostcardEditorException(e);
			}
			
			
			// default isoCountry = country of user
			address.setIsoCountry(getCWResources().getLocale().getCountry().toUpperCase());
			addressArea.setAddress(address, PostcardMarkupGenerator.getPostcardMarkup(getCWResources()));
			addressArea.setPlaceholderAddress(true);
			addressArea.setEmpty(true);
		}
		else {
			addressArea.setAddress(address, PostcardMarkupGenerator.getPostcardMarkup(getCWResources()));
			addressArea.setPlaceholderAddress(false);
			addressArea.setEmpty(false);
		}
		// Runs for both branches, so the area always ends holding the chosen address with fresh
		// markup.
		addressArea.setAddress(address, PostcardMarkupGenerator.getPostcardMarkup(getCWResources()));
	}
	
	/**
	 * The ampersand is replaced first; otherwise the entities added by later replacements would
	 * have their & escaped again.
	 */
	private static String escapeXml(String s){
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	private CWResources getCWResources(){
		return resources;
	}
	
	public ProjectDocumentPostcard getDocument(){
		return ppm;
	}
	
	public ConstructionManualDirectPostcard getConstructionManual(){
		return prodParam;
	}
	
	public CWResources getResources(){
		return resources;
	}
	
	@Override
	public Iterator<Group> iterator() {
		return getGroups().iterator();
	}
	
	/**
	 * Returns a sorted copy, so callers can change the list without touching the document.
	 * Example: groups on logical pages 2 and 1 come back as 1 then 2.
	 */
	public List<Group> getGroups(){
		List<Group> groups = new ArrayList<>(ppm.getGroups());
		Collections.sort(groups, new Comparator<Group>() {
			@Override
			public int compare(Group g1, Group g2) {
				return g1.getId().getLogicalPageNumber() - g2.getId().getLogicalPageNumber();
			}
		});
		return groups;
	}

	
	/**
	 * Returns the first manual plane whose id parses to the wanted type, and throws if none does.
	 */
	private Plane getDPlaneByType(List<Plane> planeDefinitions, PlaneType planeType) {
		for (Plane pd : planeDefinitions) {
			if (PlaneType.fromString(pd.getPlaneId()) == planeType)
				return pd;
		}
		throw new RuntimeException("unkown type in defs " + planeType);
	}

	/**
	 * Unchecked, so the editor's methods can throw it without declaring it.
	 */
	public static class PostcardEditorException extends RuntimeException {
		private static final long serialVersionUID = 844194744045804838L;

		public PostcardEditorException() {
			super();
		}

		public PostcardEditorException(String message,
				Throwable cause) {
			super(message, cause);
		}

		public PostcardEditorException(String message) {
			super(message);
		}

		public PostcardEditorException(Throwable cause) {
			super(cause);
		}

		
	}

	@Override
	public void setModel(ProjectDocumentPostcard d) {
		this.ppm = d;
		
	}
	
	/**
	 * Passed to template application; resetMatrix does nothing, so areas keep the matrix the
	 * template gave them.
	 */
	public static class EmptyPostcardOperations implements UtilEditor.MatrixOperations {
		private ImgDimProvider mImageDimProvider;
		public EmptyPostcardOperations(ImgDimProvider imageDimProvider) {
			mImageDimProvider = imageDimProvider;
		}
		
		@Override
		public void resetMatrix(Area area) {
			// NOP
		}
		
	}
}
