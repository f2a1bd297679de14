/*
 * Manages a postcard project: it loads the XML document stored as "project.ppm" into a
 * ProjectDocumentPostcard, upgrades older documents through a list of migrations, and creates new
 * cards through PostcardEditor, writing the project name and article ids in the same save.
 * Checking and scrubbing run the UtilCheck routines on the loaded model and gather their results.
 * At order time the postprocessor handles postcard-group declarations: for each order position it
 * loads the project, validates its shipping address, reuses a matching shipping address from the
 * user's account or adds one, and puts that address id on the position. Most methods read the
 * model through getModel().get(), so a model must have been loaded or set first.
 */
package de.brilaro.cewe.postcard;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.postcard.migration.Migrate_1_2;
import de.brilaro.cewe.postcard.migration.Migrate_2_3;
import de.brilaro.cewe.postcard.migration.Migrate_3_4;
import de.brilaro.cewe.postcard.migration.Migrate_AddSpawnPlane;
import de.brilaro.cewe.postcard.migration.Migrate_FixStampDecorSwapping;
import de.brilaro.cewe.postcard.migration.Migrate_SetKeepOutZonesSolid;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.CWProjectScrubResult;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.check.issues.AreaBrokenIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.shoppingcart.Order;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Represents a postcard manifestation of a project
 */
public class CWProjectPostcard extends CWProjectPPM<ProjectDocumentPostcard> {
	private static final boolean DEBUG = false;
	public static final String ID = "cwpostcard";

	/**
	 * Any failure while loading is logged and yields none. Callers cannot tell a missing file
	 * from a parse error.
	 */
	@Override
	protected Optional<ProjectDocumentPostcard> parseModel(final DataSourceTransaction transaction) {
		try {
			ProjectDocumentPostcard doc = load(transaction);
			return Optional.some(doc);
		} catch (Throwable e) {
			LoggerFactory.getLogger(getClass()).error("loading the project model failed", e);
		}
		return Optional.none();
	}

	public static final int FPC_52 = 8838;
	public static final int FPC_53 = 7026;

	@Override
	protected List<Migration> getProjectMigrations() {
		// The list is built fresh on every call; the first four entries are keyed by explicit
		// versions 1 to 4, and the rest by a year, month, day, hour and minute, each with a
		// description text.
		List<Migration> migrations = new ArrayList<>();
		// The legacy import receives this project itself, while the later migrations receive the
		// shared resources or nothing.
		migrations.add(Migration.createFromExplicitVersion(new PostcardImportLegacy(this), 1, "mcf -> ppm"));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_1_2(getCWResources()), 2, "???"));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_2_3(getCWResources()), 3,
		        "the reserved area for postcards where defined with a height of 10mm but should be 15mm"));

		migrations.add(Migration.createFromExplicitVersion(new Migrate_3_4(getCWResources()), 4,
		        "the separator svg has been added n-times (for each opening)"));


		migrations.add(Migration
		        .create(new Migrate_FixStampDecorSwapping(getCWResources()), 2015, 2, 27, 20, 49,
		                "it was possible to swap the stamp content with the stamp decor gfx"));
		migrations.add(Migration.create(new Migrate_SetKeepOutZonesSolid(), 2015, 7, 15, 20, 1,
		        "keep out zones are solid now"));
		migrations.add(Migration.create(new Migrate_AddSpawnPlane(), 2015, 8, 10, 16, 24, "adding spawn plane on address side"));
		return migrations;
	}

	@Override
	public <E> Optional<E> getAbstraction(Class<E> clazzOfAbstraction) {
		// Any of the three requested types yields a new generator, cast unchecked to E;
		// ensureShippingAddress depends on the PostcardOrderModel request returning it, and every
		// other type yields none.
		if (clazzOfAbstraction.equals(PostcardOrderModel.class) || clazzOfAbstraction.equals(PostcardOrderTxTModelGenerator.class) || clazzOfAbstraction.equals(OrderTxTModelGenerator.class)) {
			return Optional.some((E) new PostcardOrderTxTModelGenerator(getCWResources(), this));
		}

		return Optional.none();
	}

	@Override
	public List<Integer> getArticleIds() {
		// A postcard carries one article, so the list always has exactly one element, taken from
		// the loaded model.
		int articleId = getModel().get().getArticleIdAsInt();

		return Collections.asList(articleId);
	}

	/**
	 * The page check and the recipient: an address side that shows the sample address or misses a field (the
	 * scrub's CRITICAL_BROKEN_ADDRESS) reports its address area as broken, which keeps the card from being ordered.
	 */
	@Override
	public List<Issue> check(@Nullable ProgressCallback<Float> progress, @Nullable CollectorCallback<Issue> collector) throws InterruptedException {
		// The superclass issues are copied into a new mutable list, then one AreaBrokenIssue is
		// appended per address result, built from the area the result names and the planes of the
		// address-side group.
		List<Issue> issues = new ArrayList<>(super.check(progress, collector));
		for (CWProjectScrubResult<CWPrjCheckResult> r : UtilCheck.checkAndRepairAddress(getModel().get())) {
			issues.add(new AreaBrokenIssue(getModel().get().getArea(r.getResult().getAreaId()),
					getModel().get().getGroup(GroupId.AddressSide).getPlanes(), r.getResult().getException()));
		}
		return issues;
	}

	/**
	 * Runs five steps in order on the loaded model and reports progress 0, 0.2, 0.4, 0.6, 0.8 and
	 * 1.0 around them; results from every check are collected into one list.
	 */
	public List<CWProjectScrubResult<CWPrjCheckResult>> scrub(boolean repair, @Nullable ProgressCallback<Float> progressCallback) {
		if (progressCallback != null) {
			progressCallback.notifyProgress(0f);
		}
		List<CWProjectScrubResult<CWPrjCheckResult>> r = new ArrayList<>();

		// The model is fetched once, and every step below reads or changes this same instance.
		ProjectDocumentPostcard project = getModel().get();


		try {
			// removes items which are not even visible
			UtilCheck.removeAllAreasNotVisible(project);
			if (progressCallback != null) {
				progressCallback.notifyProgress(0.2f);
			}

			r.addAll(UtilCheck.checkAndRepairAddress(project));
			if (progressCallback != null) {
				progressCallback.notifyProgress(0.4f);
			}
			r.addAll(UtilCheck.checkPages(project));
			if (progressCallback != null) {
				progressCallback.notifyProgress(0.6f);
			}
			r.addAll(UtilCheck.checkImages(getDSPool(), project, getCWResources().getConstructionManualsProvider()));
			if (progressCallback != null) {
				progressCallback.notifyProgress(0.8f);
			}
			r.addAll(UtilCheck.checkImageMatrices(this));
			if (progressCallback != null) {
				progressCallback.notifyProgress(1.0f);
			}
		} catch (Throwable t) {
			LoggerFactory.getLogger(getClass()).warn("scrub failed", t);
			// A throw ends the remaining steps but keeps earlier results; for example, if
			// checkImages throws, the address and page results stay, this one result is appended,
			// and the last progress reported is 0.6.
			r.add(new CWProjectScrubResult(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT)));

		}
		return r;
	}

	@Override
	public Class<ProjectDocumentPostcard> getProjectModelType() {
		return ProjectDocumentPostcard.class;
	}


	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		// Declarations for other shipping groups are left untouched and reported with false;
		// postcard declarations get their shipping addresses and return true.
		return new XTCIPostprocessor() {
			@Override
			public boolean modifyDeclaration(XTCIService xtciService, CWWorkspace workspace, OrderDeclarationRequest orderDeclarationRequest) throws Exception {

				if (orderDeclarationRequest.getGroup().getId() != ShippingGroup.POSTCARD.getId()) {
					return false;
				}
				ensureShippingAddress(workspace, xtciService, orderDeclarationRequest);
				return true;
			}
		};
	}

	/**
	 * Loads the provided preview image file and return a preview bitmap
	 *
	 * @param id
	 *            the group id the preview image belongs to
	 * @return a preview bitmap
	 * @throws java.io.IOException
	 *             If the preview image could not be loaded or decoded
	 */
	public IBitmap getPreview(GroupId id) throws IOException {
		// The file name is the group id's string form plus a fixed suffix; a decode error is
		// wrapped in an IOException.
		Result<IBitmap, DecErr> bitmap = loadPreviewImage(id + "_fixme.jpg");
		if (!bitmap.isOk()) {
			throw new IOException(bitmap.getErr().asException());

		}
		return bitmap.get();
	}


	/**
	 * Processes positions one at a time; an exception on any position stops the loop, leaving
	 * earlier positions already holding their address id.
	 */
	private void ensureShippingAddress(CWWorkspace ws, XTCIService xtci, OrderDeclarationRequest req) throws Exception, XTCIServiceException, XTCIException {
		// The group check is repeated here, so the method does nothing for other groups even when
		// called directly.
		if (req.getGroup().getId() != ShippingGroup.POSTCARD.getId()) {
			return;
		}

		for (OrderPosition pos : req.getOrderPositions()) {
			// The payload is cast to Order, so any other payload type throws a ClassCastException.
			Order pay = (Order) pos.getWdyOrderPayload();
			String contentId = pay.getContentId();
			Result<? extends CWProject<?>, DSErr> project = ws.load(contentId);
			if (project.hasErr()) {
				throw new Exception(project.getErr().asException());
			}

			// The count is checked after the project load, so a load error is reported first; a
			// count of 2 fails with "order count for postcard must be exact 1 and not 2".
			if (pay.getCount() != 1) {
				throw new IllegalArgumentException("order count for postcard must be exact 1 and not " + pay.getCount());
			}

			// The unchecked get assumes the loaded project offers this abstraction, as
			// getAbstraction does for postcards.
			PostcardOrderModel orderModel = project.get().getAbstraction(PostcardOrderModel.class).get();
			Address pAdr = orderModel.getShippingAddress();
			checkAddress(pAdr);

			// reuse an already known shipping address with the same address data
			Address existing = null;
			// Only addresses of type Shipping are compared, by plain address data alone, and the
			// first match wins.
			List<Address> partnerAddresses = xtci.getUser().getContent().getAddresses().getAddresses();
			for (Address a : partnerAddresses) {
				if (a.getAddressType() == AddressEnums.Type.Shipping) {
					if (pAdr.equalsJustByPlainAddressData(a)) {
						existing = a;
						break;
					}
				}
			}

			// Trusted is the default; a postcard project with a loaded model replaces it with the
			// non-empty status string from its address properties, parsed by fromId. The status is
			// used only when a new address is added below.
			AddressEnums.Status trustStatus = AddressEnums.Status.Trusted;
			if (project.get() instanceof CWProjectPostcard) {
				CWProjectPostcard postcard = (CWProjectPostcard) project.get();
				Optional<ProjectDocumentPostcard> doc = postcard.getModel();
				if (doc.isPresent()) {
					PropertiesAddress prop = doc.get().getProperties(PropertiesAddress.class, UID.ARTWORK_ADDRESS);
					if (prop.getStatus() != null && !prop.getStatus().isEmpty()) {
						trustStatus = AddressEnums.Status.fromId(prop.getStatus());
					}
				}

			}


			if (existing == null) {
				existing = xtci.addAddress(pAdr, AddressEnums.Type.Shipping, trustStatus);
			}

			// The position refers to either the reused address or the one just created.
			pos.setShippingAddress(existing.getId());


		}


	}

	/**
	 * A null address fails with IllegalStateException; otherwise city, zip, country, street and
	 * name are checked in that order and the first blank one throws. A name passes when either the
	 * first or the last name is set.
	 */
	private void checkAddress(Address pAdr) {
		if (pAdr == null) {
			throw new IllegalStateException("cannot continue if shipping address is null");
		}

		if (UtilText.isBlank(pAdr.getCity())) {
			throw new IllegalArgumentException("city is blank");
		}

		if (UtilText.isBlank(pAdr.getZip())) {
			throw new IllegalArgumentException("zip is blank");
		}

		if (UtilText.isBlank(pAdr.getIsoCountry())) {
			throw new IllegalArgumentException("iso is blank");
		}

		if (UtilText.isBlank(pAdr.getStreet())) {
			throw new IllegalArgumentException("street is blank");
		}

		if (UtilText.isBlank(pAdr.getFirstname()) && UtilText.isBlank(pAdr.getLastname())) {
			throw new IllegalArgumentException("firstname AND lastname are blank");
		}
	}


	/**
	 * Each article id becomes its decimal string, so the single id 1234 yields the array {"1234"}.
	 */
	private DTArticles getDTArticles() {
		List<Integer> articleIds = getArticleIds();
		String[] articles = new String[articleIds.size()];
		for (int i = 0; i < articleIds.size(); i++) {
			articles[i] = "" + articleIds.get(i);
		}
		return new DTArticles(DTArticles.CWArticles.create(articles));
	}

	/**
	 * Creates a postcard without any content.
	 *
	 * @param articleId  the article id defining the format
	 * @param name       the project name
	 * @param width      the width, may be null
	 * @param height     the height, may be null
	 * @throws java.lang.Exception
	 * @throws java.io.IOException if saving the project failed
	 * @throws de.brilaro.cewe.wdyppm.v1.ProjectDocument.ValidationException
	 * @throws de.brilaro.cewe.xtci.EntityNotFoundException
	 */
	public void initEmpty(int articleId, String name, Integer width, Integer height) throws Exception, IOException, ProjectDocument.ValidationException, EntityNotFoundException {
		// The model is set before saving because getDTArticles reads it back inside the save
		// callback.
		ProjectDocumentPostcard project = PostcardEditor.create(getCWResources(), articleId, width, height).getDocument();
		setModel(project);
		// The project name is written first, and the articles only if that write succeeded; any
		// error is rethrown as an IOException.
		Result<None, DSErr> r = save(SafeKind.Auto, t -> {
			return Scrapers.writeProjectName(t, name).ifOk(none -> CWProjectIndex.writeProjectArticles(t, getDTArticles()));
		});
		if (!r.isOk()) {
			throw new IOException(r.getErr().asException());
		}

	}

	public void initNew(int articleId, String name, String textLine1, String textLine2,
	                    String textLine3, String textLine4, String[] mcfAddress, String[] fontNames,
	                    String[] fontColors, String[] alignNames) throws IOException, ProjectDocument.ValidationException, EntityNotFoundException {


		// Same flow as initEmpty, except the editor fills the card from the four text lines, the
		// address lines and the font, colour and alignment arrays.
		ProjectDocumentPostcard project = PostcardEditor.create(getCWResources(), articleId, textLine1, textLine2,
				textLine3, textLine4, mcfAddress, fontNames, fontColors, alignNames).getDocument();
		setModel(project);
		// Same callback as initEmpty: the name, then the articles only on success, with failure
		// wrapped as IOException.
		Result<None, DSErr> r = save(SafeKind.Auto, t -> {
			return Scrapers.writeProjectName(t, name).ifOk(none -> CWProjectIndex.writeProjectArticles(t, getDTArticles()));
		});
		if (!r.isOk()) {
			throw new IOException(r.getErr().asException());
		}


	}

	@Override
	public String getProjectModelKind() {
		return ID;
	}


	@Override
	public XTCIConverter createXTCIConverter() {
		// Converter and producer both come from the order text package, so postcards are declared
		// through that format.
		return new OrderTxTConverter();
	}

	@Override
	public XTCIProducer createXTCIProducer() {
		return new OrderTxTProducer();
	}

	/**
	 * Loads the project document from the project directory
	 *
	 * @return the project document
	 * @throws IOException
	 *             If the CEWE data file could not be found or the parsing of the
	 *             data failed
	 */
	public ProjectDocumentPostcard load(DataSourceTransaction t) throws IOException {
		// A missing "project.ppm" entry becomes an IOException here, which parseModel logs and
		// turns into none.
		Result<DTO, DSErr> ppmDataFile = DS.get(t, Path.create("project.ppm"));
		if (ppmDataFile.hasErr()) {
			throw new IOException(ppmDataFile.getErr().asException());
		}

		// The entry is expected to carry a DTId; that id is what the document is read from.
		ProjectDocumentPostcard postcard = parseCEWEData(t, ppmDataFile.get().get(DTId.class).get());
		return postcard;
	}


	/**
	 * Reads and parses the project document stored under the given id
	 *
	 * @return the parsed project document
	 */
	private ProjectDocumentPostcard parseCEWEData(DataSourceTransaction t, Id ppmDataFile) throws IOException {


		// Parsing runs inside the read callback; any throwable there becomes a DSErr, so read and
		// parse failures both leave as IOException below.
		Result<ProjectDocumentPostcard, DSErr> projResult = DS.read(t, ppmDataFile, inputStream -> {
			try {
				Document doc = XMLHelper.load(inputStream);
				ProjectDocumentPostcard p = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), ProjectDocumentPostcard.class);
				return Result.ok(p);
			} catch (Throwable e) {
				return Result.err(DSErr.auto(e));
			}
		});

		if (!projResult.isOk()) {
			throw new IOException(projResult.getErr().asException());
		}

		return projResult.get();
	}


}
