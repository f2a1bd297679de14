/*
 * Serves article, add-on, transfer, price, ordering, style and layout data from a local SQL
 * database whose rows hold paths into the "cw" data source, where each entity is stored as
 * marshalled XML. A full update asks XTCIService for a price list, ordering details and
 * parameters, empties the blob tables, then writes every entity file plus an index row inside one
 * JDBC transaction that is rolled back on failure, and finally drops the cache. Readers go through
 * a lazily built EntityCache that turns an index row back into a path, unmarshals the file and
 * keeps the result. Template queries filter in-memory layout metadata, a WIZ query or SQL joins,
 * and every layout reference taken from loadLayoutFilters must be released again.
 */
package de.brilaro.cewe.resources.internal;

import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.skia.Canvas;
import com.brilaro.wdg.skia.ImageBitmap;
import com.brilaro.wdg.skia.ImageEncoder;
import com.brilaro.wdg.skia.ImageFormat;
import com.brilaro.wdg.skia.Paint;
import com.brilaro.wiz.connector.datasource.DSWizDB;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.relational.WizDBTransaction;

import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.FeaturesResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.ImplKeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.IDObject;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.PaymethodFee;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.PricelistResponseContent;
import de.brilaro.cewe.xtci.model.Prices;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.cewe.xtci.model.ShipmentMethodFee;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.jdbc.ConnectionPool;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.AccessPath;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathWrite;

public class ImplArticleProvider implements ArticleProvider, ServiceProvider, StyleProvider, LayoutProvider {

	/**
	 * These three ids play three roles at once: the file name under cw/xtci_blobs_responses, the
	 * value of the name column in xtci_blobs_responses, and the root element name passed to the
	 * marshaller. The EntityCache readers look rows up by the same ids, so changing one here
	 * changes where everything is stored and found.
	 */
	private static final String ID_ORDERDETAILS = "orderdetails";
	private static final String ID_PARAMS       = "params";
	private static final String ID_PRICELIST    = "pricelist";
	/**
	 * Key of the single row that insertProperties writes into the properties table during an
	 * update; getLocale reads it back through EntityCache.getPropertyValue.
	 */
	public static final  String PROPERTY_XTCI_CLIENT_LOCALE = "XTCI_CLIENT_LOCALE";
	private              Logger logger           = LoggerFactory.getLogger(getClass());
	/**
	 * When true, template lookups filter the LayoutMeta entries of loaded layouts in memory; when
	 * false they build SQL joins over the layouts and layouts_filter tables through makeStatement.
	 */
	protected            boolean mUseLayoutMetas = true;
	/**
	 * Pool whose "cw" data source holds every XML file this class writes and reads. When it is
	 * null, the constructor creates no mLoadedLayouts and internalUpdate only empties the tables
	 * without refilling them.
	 */
	DataSourcePool vfsArticles;
	private TypedMap                    configuration;
	/**
	 * Set to null after each successful full update so the next getCache call builds a fresh
	 * EntityCache; volatile so the unsynchronized first check in getCache sees an instance
	 * published under the lock.
	 */
	private volatile EntityCache        cache;
	private ConnectionPool              pool;
	/**
	 * Only created when a data source pool is given; loadLayoutFilters and setLayouts use it
	 * directly, so the layout methods need a non-null pool at construction.
	 */
	LayoutRefs.LoadedLayouts            mLoadedLayouts;


	/**
	 * Article categories whose ArticleCategory filters survive when filterOnlyArticles is true; a
	 * filter naming any other category is dropped, so that query runs without a category
	 * constraint at all.
	 */
	private static final HashSet<ArticleCategory> mTemplateArticleCategories = new HashSet<ArticleCategory>();

	static {
		mTemplateArticleCategories.add(ArticleCategory.Calendar);
		mTemplateArticleCategories.add(ArticleCategory.Card);
		mTemplateArticleCategories.add(ArticleCategory.CardXL);
		mTemplateArticleCategories.add(ArticleCategory.Landscape);
		mTemplateArticleCategories.add(ArticleCategory.Portrait);
		mTemplateArticleCategories.add(ArticleCategory.Quadratic);
		mTemplateArticleCategories.add(ArticleCategory.P20x100);
		mTemplateArticleCategories.add(ArticleCategory.P20x80);
		mTemplateArticleCategories.add(ArticleCategory.P30x90);
		mTemplateArticleCategories.add(ArticleCategory.P20x60);
		mTemplateArticleCategories.add(ArticleCategory.PrintCreative);
		mTemplateArticleCategories.add(ArticleCategory.P9er);
		mTemplateArticleCategories.add(ArticleCategory.P10er);
		mTemplateArticleCategories.add(ArticleCategory.P11er);
		mTemplateArticleCategories.add(ArticleCategory.P13er);
		mTemplateArticleCategories.add(ArticleCategory.Photoscreen1to2);
		mTemplateArticleCategories.add(ArticleCategory.Photoscreen2to3);
		mTemplateArticleCategories.add(ArticleCategory.Photoscreen3to4);
		mTemplateArticleCategories.add(ArticleCategory.PhotoscreenQuadratic);
		mTemplateArticleCategories.add(ArticleCategory.PhotoscreenSpecial);
		mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN20x60);
		mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN20x80);
		mTemplateArticleCategories.add(ArticleCategory.PH_SCREEN30x90);
		mTemplateArticleCategories.add(ArticleCategory.PosterQuadratic);
		mTemplateArticleCategories.add(ArticleCategory.Poster2to3);
		mTemplateArticleCategories.add(ArticleCategory.EventCard);
		mTemplateArticleCategories.add(ArticleCategory.EventCardXL);
		mTemplateArticleCategories.add(ArticleCategory.SquareCard);
		mTemplateArticleCategories.add(ArticleCategory.LongFold);
		mTemplateArticleCategories.add(ArticleCategory.ShortFold);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco1to2);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco2to3);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco3to4);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco20x60);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco20x80);
		mTemplateArticleCategories.add(ArticleCategory.WallDeco30x90);
		mTemplateArticleCategories.add(ArticleCategory.WallDecoQuadradic);
	}

	/**
	 * Stores the pool and, when a data source pool is present, binds the loaded-layouts registry
	 * to its "cw" data source so layout lookups read from the same place the update writes to.
	 */
	public ImplArticleProvider(ConnectionPool pool, DataSourcePool vfsArticles) {
		super();
		this.pool = pool;
		this.vfsArticles = vfsArticles;

		if (vfsArticles != null) {
			mLoadedLayouts = new LayoutRefs.LoadedLayouts(vfsArticles.getDataSource("cw").get());
		}
	}


	/**
	 * The configuration is consulted by fetchDeactivatedArticles during a full update; with the
	 * two-argument constructor it stays null and only the fixed article list is deactivated.
	 */
	public ImplArticleProvider(ConnectionPool pool, TypedMap configuration, DataSourcePool vfsArticles) {
		this(pool, vfsArticles);
		this.configuration = configuration;
	}

	public TypedMap getConfiguration() {
		return configuration;
	}

	/**
	 * Convenience method calling update with the default discount types, all transfer models and the shipping
	 * groups of the service.
	 *
	 * @param conn    open connection object
	 * @param service service instance to be used as a datasource
	 */
	public void update(Connection conn, XTCIService service) throws SQLException, XTCIException, XTCIServiceException {
		// Fixes the four default discount types and takes every TransferModel value; both lists
		// are wrapped as unmodifiable because XtciParameters keeps these very lists as its typed
		// views.
		List<DiscountType> discountTypes = Collections.unmodifiableList(Arrays.asList(DiscountType.QUANTITY,
				DiscountType.QUANTITY_FOR_TRANSFER,
				DiscountType.INHERITED_FOR_ADDONS, DiscountType.THRESHOLD_FOR_TRANSFER));
		List<TransferModel> transferModels = Collections
				.unmodifiableList(Arrays.asList(TransferModel.values()));
		update(conn, service, discountTypes, transferModels,
				service.getShippingGroups());
	}


	/**
	 * Rewrites only the stored ordering details file and refreshes its row's date; no other table
	 * is cleared and the cache is not reset, so an OrderingDetailsResponse already held by the
	 * cache stays in use until the next full update.
	 */
	public void update(Connection conn, OrderingDetailsResponse odr) throws SQLException {
		updateOrderingDetails(conn, odr);

	}

	/**
	 * Convenience method calling the XTCIService service and putting all queried data into the given database.
	 *
	 * @param conn           open connection object
	 * @param service        service instance to be used as a datasource
	 * @param discountTypes  update the db with these discount types
	 * @param TransferModels update the db with these transfer models
	 */
	public void update(Connection conn, XTCIService service, List<DiscountType> discountTypes,
	                   List<TransferModel> TransferModels, List<ShippingGroup> shippingGroups) throws
			SQLException {
		// The caller's auto-commit mode is saved so the finally block can restore it; in between
		// every delete and insert of the update belongs to one JDBC transaction.
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			// Sends the same setting to the database as an SQL command as well, in addition to the
			// JDBC call above.
			executeSql(conn, "SET AUTOCOMMIT FALSE");
			internalUpdate(conn, service, discountTypes, TransferModels, shippingGroups);
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			conn.rollback();
			throw new RuntimeException(e);
		} finally {
			conn.setAutoCommit(autoCommit);
		}
		// Reached only after a commit, since the catch rethrows; dropping the cache under the same
		// lock getCache uses makes the next read build an EntityCache over the new rows.
		synchronized (this) {
			cache = null;
		}
	}


	private void internalUpdate(Connection conn, XTCIService service,
	                            List<DiscountType> discountTypes, List<TransferModel> transferModels,
	                            List<ShippingGroup> shippingGroups) throws SQLException,
			XTCIException, XTCIServiceException, EntityNotFoundException {

		// The index tables are emptied before they are refilled; tables read elsewhere, such as
		// production_definitions, article_categories, styles and layouts, are not touched by the
		// update.
		executeSql(conn, "DELETE FROM xtci_blobs_article");
		executeSql(conn, "DELETE FROM xtci_blobs_addon");
		executeSql(conn, "DELETE FROM xtci_blobs_transfer");
		executeSql(conn, "DELETE FROM xtci_blobs_responses");
		executeSql(conn, "DELETE FROM properties");
		executeSql(conn, "DELETE FROM article_addon");

		// Prices are requested only for the article ids listed in production_definitions, read
		// over a separate pooled connection rather than the update's own connection.
		PricelistResponse pricelistResponse = service.getPricelistArtIds(transferModels,
				discountTypes, getSupportedArticleIds());

		// Runs before any insert, so articles dropped here never get a file or an index row.
		validateXTCI(pricelistResponse.getContent());

		// Computed once: the ids are skipped by insertArticles and are also stored in the params
		// file, where getBlockedArticles later reads them.
		List<String> deactivatedArticles = fetchDeactivatedArticles(configuration);

		if (vfsArticles != null) {
			// Articles, add-ons and transfers are written inside one data source transaction; an
			// SQLException thrown by an insert is turned into a DSErr result, which ends the
			// lambda and is rethrown below as SQLException so the JDBC transaction rolls back.
			Result<None, DSErr> res = vfsArticles.execute(Id.createEmpty("cw"), (tx) -> {
				try {
					insertArticles(conn, pricelistResponse, deactivatedArticles, tx);
					insertAddons(conn, pricelistResponse, tx);
					insertTransfers(conn, pricelistResponse, tx);
				} catch (SQLException e) {
					return Result.err(DSErr.auto(e));
				}

				return Result.none();
			});
			if (res.hasErr()) {
				throw new SQLException(res.getErr().asException());
			}


			// The three response files and the parameters go into a second data source
			// transaction, and the locale property row is written last.
			insertBlobs(conn, service, pricelistResponse, discountTypes, transferModels, shippingGroups, deactivatedArticles);
			insertProperties(conn, service);
		}

	}

	/**
	 * The statement is closed in finally, so it is released even when execute throws.
	 */
	private static void executeSql(Connection conn, String sql) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Reads every row of production_definitions over a pooled connection. An SQL error is only
	 * logged, so the caller then gets the ids collected so far, possibly an empty list, and the
	 * price list request covers fewer articles.
	 */
	public List<Integer> getSupportedArticleIds() throws EntityNotFoundException {
		List<Integer> supportedArticleIds = new ArrayList<Integer>();

		PreparedStatement stmt = null;
		Connection c = null;
		try {
			c = pool.getConnection();
			stmt = c.prepareStatement("SELECT * FROM production_definitions");
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery();
				while (rs.next()) {
					supportedArticleIds.add(rs.getInt("articleId"));

				}
			} finally {
				if (rs != null) {
					rs.close();
				}
				stmt.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (SQLException e) {
					Logger logger = LoggerFactory.getLogger(getClass());
					logger.error("failed executing SQL", e);
				}
			}
		}
		return supportedArticleIds;
	}

	/**
	 * Builds the deactivated article ids as strings: the comma-separated disabledArticles entry
	 * with all spaces removed, so "12, 34 ,5" becomes "12", "34", "5", followed by one of two
	 * fixed id lists. The list may hold duplicates; callers only test membership with contains.
	 */
	public static List<String> fetchDeactivatedArticles(TypedMap configuration) {
		List<String> arts = new ArrayList<String>();
		if (configuration != null) {
			String disabledArticles = configuration.getEntry("disabledArticles").getDerivedValue();
			if (disabledArticles != null) {
				String[] dis = UtilText.split(disabledArticles, ',');

				for (String s : dis) {
					arts.add(s.replace(" ", ""));
				}
			}
		}

		// The flag defaults to false when absent; one of the two fixed lists is appended in every
		// case, even when no configuration is given.
		if (configuration != null && configuration.getEntry("REAL_WIDESCREEN_PHOTOS").getBoolean(false)) {
			arts.add("7230");
			arts.add("7231");
			arts.add("9008");
			arts.add("9009");
			arts.add("9016");
			arts.add("9011");
			arts.add("9014");
			arts.add("9397");
			arts.add("9399");
		} else {
			arts.add("7230");
			arts.add("7231");
			arts.add("7232");
			arts.add("7233");
			arts.add("9400");
		}
		return arts;
	}

	/**
	 * Keeps an article only if some transfer shares its shipping group: with articles in groups 1
	 * and 2 and transfers only in group 1, the group 2 article is removed from the response in
	 * place.
	 */
	private void validateXTCI(PricelistResponseContent content) {

		List<Article> artarts = content.getArticles().getArticles();

		// articles without a transfer of the same group are dropped
		List<Article> missingarticles = new ArrayList<Article>();
		for (Article a : artarts) {
			boolean found = false;
			for (Transfer t : content.getTransfers().getTransfers()) {
				if (a.getGroup() == t.getGroup()) {
					found = true;
					break;
				}
			}
			if (!found) {
				missingarticles.add(a);
			}
		}

		// Articles are collected first and removed afterwards, because removing from the list
		// while the for-each loop iterates it would throw ConcurrentModificationException.
		for (Article a : missingarticles) {
			content.getArticles().getArticles().remove(a);
		}

	}


	/**
	 * Writes the client locale's string form under PROPERTY_XTCI_CLIENT_LOCALE; since the
	 * properties table was emptied earlier in the same update, there is exactly one such row
	 * afterwards.
	 */
	private void insertProperties(Connection conn, XTCIService service) throws SQLException, XTCIException,
			XTCIServiceException {

		final String sql = "INSERT INTO properties (key,value) VALUES (?,?)";

		PreparedStatement prepStmt = conn.prepareStatement(sql);
		prepStmt.setString(1, PROPERTY_XTCI_CLIENT_LOCALE);
		prepStmt.setString(2, service.getClientData().getLocale().toString());
		prepStmt.execute();
		prepStmt.close();

	}


	private void insertBlobs(Connection conn, XTCIService service, PricelistResponse pricelistResponse,
	                         List<DiscountType> discountTypes, List<TransferModel> transferModels,
	                         List<ShippingGroup> shippingGroups, List<String> deactivatedArticles) throws SQLException,
			XTCIException, XTCIServiceException {

		// The xmldata column of these rows holds the data source path as text, not the XML itself;
		// the EntityCache readers drop its first character and split the rest on '/' to rebuild
		// the Path.
		final String sql = "INSERT INTO xtci_blobs_responses (name,xmldata,lastUpdated) VALUES (?,?,?)";

		PreparedStatement prepStmt = conn.prepareStatement(sql);

		Path vfsPricelist = Path.create("cw", "xtci_blobs_responses", ID_PRICELIST);
		Path vfsOrderDetails = Path.create("cw", "xtci_blobs_responses", ID_ORDERDETAILS);
		Path vfsParams = Path.create("cw", "xtci_blobs_responses", ID_PARAMS);

		// Ordering details and the keyaccount id are fetched from the service at this point, so
		// they reflect the service state at update time.
		OrderingDetailsResponse tmp = service.getOrderingDetails();

		int keyAccount = service.getClientData().getKeyaccountId();

		List<DeliveryType> deliveryTypes = service.getDeliveryTypes();

		// The price flag and the VAT share are fixed values here; the remaining fields come from
		// the update arguments and the service's client data and delivery types.
		XtciParameters pars = new XtciParameters(true, .19D, keyAccount, discountTypes, transferModels,
				shippingGroups, deliveryTypes, service.getClientData().getInputSource(), deactivatedArticles);


		// All three files are written in one data source transaction. The three rows below are
		// inserted only if that transaction succeeded; otherwise an SQLException is thrown and
		// the update is rolled back.
		Result<None, DSErr> res = vfsArticles.execute(Id.createEmpty("cw"), (tx) -> {
			// Each write streams the marshalled XML of one object into the file; the first failing
			// write returns its error, which skips the remaining writes and ends the transaction
			// with that error.
			Result<?, DSErr> written = tx.getAbstraction(DSPathWrite.class).get().write(vfsPricelist, (out) -> {
				Streams.transfer(ImplUtil.marshall(pricelistResponse, ID_PRICELIST), out);
				return Result.none();
			});
			if (written.hasErr()) {
				return Result.err(written.getErr());
			}

			written = tx.getAbstraction(DSPathWrite.class).get().write(vfsOrderDetails, (out) -> {
				Streams.transfer(ImplUtil.marshall(tmp, ID_ORDERDETAILS), out);
				return Result.none();
			});
			if (written.hasErr()) {
				return Result.err(written.getErr());
			}

			written = tx.getAbstraction(DSPathWrite.class).get().write(vfsParams, (out) -> {
				Streams.transfer(ImplUtil.marshall(pars, ID_PARAMS), out);
				return Result.none();
			});
			if (written.hasErr()) {
				return Result.err(written.getErr());
			}

			return Result.none();
		});

		// A data source error closes the statement and surfaces as SQLException, which makes
		// update roll the JDBC transaction back.
		if (res.hasErr()) {
			prepStmt.close();
			throw new SQLException(res.getErr().asException());
		}
		if (res.isOk()) {
			// One index row per file, each stamped with the current date as java.sql.Date; the
			// xmldata value is the file's path string.
			prepStmt.setString(1, ID_PRICELIST);
			prepStmt.setString(2, vfsPricelist.toString());
			prepStmt.setDate(3, new Date(System.currentTimeMillis()));
			prepStmt.execute();

			prepStmt.setString(1, ID_ORDERDETAILS);
			prepStmt.setString(2, vfsOrderDetails.toString());
			prepStmt.setDate(3, new Date(System.currentTimeMillis()));
			prepStmt.execute();

			prepStmt.setString(1, ID_PARAMS);
			prepStmt.setString(2, vfsParams.toString());
			prepStmt.setDate(3, new Date(System.currentTimeMillis()));
			prepStmt.execute();
		}
		prepStmt.close();
	}


	@Override
	public void updateName(Connection conn, XTCIService service) throws SQLException, XTCIException,
			XTCIServiceException {
		// Creates keyaccount_data when absent, then replaces its whole content with a single row
		// for the generic keyaccount; this runs on the given connection without any transaction
		// handling of its own.
		conn.createStatement()
				.execute("CREATE TABLE IF NOT EXISTS keyaccount_data (keyaccount INT, name VARCHAR(255), description VARCHAR(255))");
		// Resolved before the DELETE, so a failure while resolving leaves the previous row in
		// place.
		Keyaccount keyaccount_generic = getGenericKeyaccount(conn, service);
		conn.createStatement().execute("DELETE FROM keyaccount_data");

		PreparedStatement sqlinsert = conn.prepareStatement(
				"insert into keyaccount_data (keyaccount,name,description) values(?,?,?)");
		sqlinsert.setInt(1, keyaccount_generic.getId());
		sqlinsert.setString(2, keyaccount_generic.getShortName());
		sqlinsert.setString(3, keyaccount_generic.getAdDescription());
		sqlinsert.execute();
	}

	/**
	 * Derives a locale from the first language and first country of the cached ordering details,
	 * looks up the "multicustomer" group entry for it and picks the client's own keyaccount from
	 * that parent's list. If any step fails, a placeholder keyaccount with the client id as both
	 * id and short name is returned, so the result is never null.
	 */
	private Keyaccount getGenericKeyaccount(Connection conn, XTCIService service) throws SQLException, XTCIException,
			XTCIServiceException {
		Keyaccount keyaccount_generic;
		KeyaccountGroupProvider.Entry mcustomerEntry = null;
		ImplKeyaccountGroupProvider kagprovider = new ImplKeyaccountGroupProvider(conn);
		try {

			OrderingDetailsResponse orderingDetailsResponse = getOrderingDetailsResponse();
			// Takes the first country and first language; an empty list throws
			// IndexOutOfBoundsException, which the EntityNotFoundException handler below does not
			// catch.
			String countryID = orderingDetailsResponse.getContent().getCountries().getCountries().get(0).getId();
			String langID = orderingDetailsResponse.getContent().getLanguages().getLanguages().get(0).getId();
			Locale startLocal = new Locale(langID, countryID);
			mcustomerEntry = kagprovider.getEntry("multicustomer", startLocal);
		} catch (EntityNotFoundException ex) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed to get country entry for keyaccount", ex);
		}

		// Reached when the group lookup failed or found no entry; the placeholder's three logo
		// dates are set to the current time.
		if (mcustomerEntry == null) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("cannot determine parent multicustomer keyaccount for " + service.getClientData()
					.getKeyaccountId());

			keyaccount_generic = new Keyaccount();
			keyaccount_generic.setId(service.getClientData().getKeyaccountId());
			keyaccount_generic.setShortName("" + service.getClientData().getKeyaccountId());
			keyaccount_generic.setLandscapeLogoUrlLastChanged(new java.util.Date());
			keyaccount_generic.setSquareLogoUrlLastChanged(new java.util.Date());
			keyaccount_generic.setMenubarLogoUrlLastChanged(new java.util.Date());
		} else {
			// Null here means the parent's list has no content or does not contain the client's
			// keyaccount id.
			keyaccount_generic = getKeyaccount(mcustomerEntry, service);
			if (keyaccount_generic == null) {
				try {
					Logger logger = LoggerFactory.getLogger(getClass());
					logger.error("the keyaccount {} is not declared in its mps country/parent keyaccount for {}",
							service.getClientData().getKeyaccountId(), getOrderingDetailsResponse().getContent()
									.getCountries().getCountries().get(0).getId());
				} catch (EntityNotFoundException ex) {
					Logger logger = LoggerFactory.getLogger(getClass());
					logger.error("the keyaccount {} is not declared in its mps country/parent keyaccount",
							service
									.getClientData().getKeyaccountId());
				}

				// Second placeholder: landscape and square dates are set to the epoch, and the
				// menubar date is left null, so the check below sets it to the epoch too.
				keyaccount_generic = new Keyaccount();
				keyaccount_generic.setId(service.getClientData().getKeyaccountId());
				keyaccount_generic.setShortName("" + keyaccount_generic.getId());
				keyaccount_generic.setLandscapeLogoUrlLastChanged(new Date(0));
				keyaccount_generic.setSquareLogoUrlLastChanged(new Date(0));
			}
			// Missing timestamps are replaced by the epoch so updateKeyaccountLogos always has a
			// date to compare against and to store in its cache.
			if (keyaccount_generic.getLandscapeLogoUrlLastChanged() == null) {
				Logger logger = LoggerFactory.getLogger(getClass());
				logger.error("the keyaccount {} has no landdcape-logo-url-changed-field", keyaccount_generic.getId());
				keyaccount_generic.setLandscapeLogoUrlLastChanged(new Date(0));
			}
			if (keyaccount_generic.getSquareLogoUrlLastChanged() == null) {
				Logger logger = LoggerFactory.getLogger(getClass());
				logger.error("the keyaccount {} has no square-logo-url-changed-field", keyaccount_generic.getId());
				keyaccount_generic.setSquareLogoUrlLastChanged(new Date(0));
			}
			if (keyaccount_generic.getMenubarLogoUrlLastChanged() == null) {
				Logger logger = LoggerFactory.getLogger(getClass());
				logger.error("the keyaccount {} has no menubar-logo-url-changed-field", keyaccount_generic.getId());
				keyaccount_generic.setMenubarLogoUrlLastChanged(new Date(0));
			}
		}
		return keyaccount_generic;
	}

	private Keyaccount getKeyaccount(KeyaccountGroupProvider.Entry entry, XTCIService service) throws
			XTCIException, XTCIServiceException {
		return getKeyaccount(entry.getKeyaccountId(), service);


	}

	/**
	 * Asks the service for all keyaccounts under kaId in the PHOTOBOOK shipping group with
	 * visibility ALL and returns the first one whose id equals the client's keyaccount id, or null
	 * if the content is null or none matches.
	 */
	private Keyaccount getKeyaccount(int kaId, XTCIService service) throws XTCIException, XTCIServiceException {
		GenericKeyaccountsResponse tmp = service.getKeyaccounts(kaId,
				ShippingGroup.PHOTOBOOK, null, KeyaccountsVisibility.ALL);
		int keyaccountId = service.getClientData().getKeyaccountId();
		Keyaccount genericKAACcount = null;
		if (tmp.getContent() != null) {
			for (Keyaccount keyaccount : tmp.getContent().getKeyaccounts()) {
				if (keyaccount.getId() == keyaccountId) {
					genericKAACcount = keyaccount;
					break;
				}
			}
		}
		return genericKAACcount;
	}

	/**
	 * Writes one logo_blobs row per logo type, each with the keyaccount id, type id, short name
	 * and a millisecond timestamp; a missing menubar date is stored as 0.
	 */
	@Deprecated
	private void insertLogos(Keyaccount keyaccount, XTCIService service, Connection conn) throws SQLException {
		PreparedStatement sqlinsert = conn.prepareStatement("insert into logo_blobs (keyaccount,logotype,name,lastupdated)" + " " +
				"values(?,?,?,?)");
		{
			sqlinsert.setInt(1, keyaccount.getId());
			sqlinsert.setInt(2, LogoType.Landscape.getId());
			sqlinsert.setString(3, keyaccount.getShortName());
			sqlinsert.setLong(4, keyaccount.getLandscapeLogoUrlLastChanged().getTime());
			sqlinsert.execute();
		}

		{
			sqlinsert.setInt(1, keyaccount.getId());
			sqlinsert.setInt(2, LogoType.Square.getId());
			sqlinsert.setString(3, keyaccount.getShortName());
			sqlinsert.setLong(4, keyaccount.getLandscapeLogoUrlLastChanged().getTime());
			sqlinsert.execute();
		}
		{
			sqlinsert.setInt(1, keyaccount.getId());
			sqlinsert.setInt(2, LogoType.Menubar.getId());
			sqlinsert.setString(3, keyaccount.getShortName());
			if (keyaccount.getMenubarLogoUrlLastChanged() != null) {
				sqlinsert.setLong(4, keyaccount.getMenubarLogoUrlLastChanged().getTime());
			} else {
				sqlinsert.setLong(4, 0);
			}
			sqlinsert.execute();
		}

	}

	/**
	 * Update or insert the keyaccount logos.
	 *
	 * @param ds    datasource
	 * @param xtci  service provider
	 * @param conn  (h2) database to query groups and keyaccount details
	 * @param cache cache to ensure to not read logos always from internet
	 */
	@Override
	public void updateKeyaccountLogos(DataSource ds, XTCIService xtci, Connection conn, ReloadableResourcesCache cache) {
		// For each of the three logos, compares the cached last-change date with the keyaccount's
		// date and, only when they differ or nothing is cached, downloads the image and writes it
		// to cw/keyaccounts/<id>/<Type>.png, or deletes that file when no image could be had.
		// Service and SQL failures are printed and swallowed.
		if (ds != null) {
			try {
				Keyaccount keyaccount_generic = getGenericKeyaccount(conn, xtci);
				if (keyaccount_generic != null) {
					AccessPath vfs = DS.access(ds);

					{
						java.util.Date lastChanged = cache.getLastChangeDateFromCache("KA_LANDSCAPE_LOGO",
								keyaccount_generic.getId());
						// The keyaccount date is never null here because getGenericKeyaccount
						// replaces null dates; equal dates mean the stored file is current and the
						// download is skipped.
						if (lastChanged == null || lastChanged.compareTo(keyaccount_generic
								.getLandscapeLogoUrlLastChanged()) != 0) {
							// false: a failed download yields null instead of a generated stub,
							// which leads to the delete branch.
							InputStream inputStream = ensureImage(keyaccount_generic.getShortName(),
									keyaccount_generic.getLandscapeLogoURL(), false);
							if (inputStream != null) {
								// The cache date is recorded only when the write succeeded, so a
								// failed write leaves the old date and the next call tries again.
								vfs.write(createKeyaccountId(LogoType.Landscape, keyaccount_generic.getId()).toPath(),
										inputStream)
										.ifOk((written) -> {
											cache.putLastChangeDateAndValueInCache("KA_LANDSCAPE_LOGO",
													keyaccount_generic
															.getLandscapeLogoUrlLastChanged(), keyaccount_generic.getId(), Optional.none());
											return Result.none();
										});


							} else {
								// After the file is removed, the cache entry is stored with a null
								// date, so the next call sees no cached date and retries the
								// download.
								vfs.delete(createKeyaccountId(LogoType.Landscape, keyaccount_generic.getId()).toPath())
										.ifOk((none) -> {
											cache.putLastChangeDateAndValueInCache("KA_LANDSCAPE_LOGO", null, keyaccount_generic
													.getId(), Optional.none());
											return Result.none();
										});
							}
						}
					}

					{
						java.util.Date lastChanged = cache.getLastChangeDateFromCache("KA_SQUARE_LOGO",
								keyaccount_generic
										.getId());
						if (lastChanged == null || lastChanged.compareTo(keyaccount_generic
								.getSquareLogoUrlLastChanged()) != 0) {

							// true: the square logo falls back to a generated image showing the
							// short name, so after a date change its file is written rather than
							// deleted unless generation itself fails.
							InputStream inputStream = ensureImage(keyaccount_generic.getShortName(),
									keyaccount_generic
											.getSquareLogoURL(), true);
							if (inputStream != null) {
								vfs.write(createKeyaccountId(LogoType.Square, keyaccount_generic.getId()).toPath(),
										inputStream)
										.ifOk((written) -> {
											cache.putLastChangeDateAndValueInCache("KA_SQUARE_LOGO", keyaccount_generic
													.getSquareLogoUrlLastChanged(), keyaccount_generic.getId(), Optional.none());
											return Result.none();
										});


							} else {
								vfs.delete(createKeyaccountId(LogoType.Square, keyaccount_generic.getId()).toPath())
										.ifOk((none) -> {
											cache.putLastChangeDateAndValueInCache("KA_SQUARE_LOGO", null, keyaccount_generic
													.getId(), Optional.none());
											return Result.none();
										});
							}
						}
					}

					{
						java.util.Date lastChanged = cache.getLastChangeDateFromCache("KA_MENUBAR_LOGO",
								keyaccount_generic
										.getId());
						if (lastChanged == null || lastChanged.compareTo(keyaccount_generic
								.getMenubarLogoUrlLastChanged()) != 0) {

							InputStream inputStream = ensureImage(keyaccount_generic.getShortName(),
									keyaccount_generic
											.getMenubarLogoUrl(), false);
							if (inputStream != null) {
								vfs.write(createKeyaccountId(LogoType.Menubar, keyaccount_generic.getId()).toPath(),
										inputStream)
										.ifOk((written) -> {
											cache.putLastChangeDateAndValueInCache("KA_MENUBAR_LOGO",
													keyaccount_generic.getMenubarLogoUrlLastChanged(), keyaccount_generic
															.getId(), Optional.none());
											return Result.none();
										});


							} else {
								vfs.delete(createKeyaccountId(LogoType.Menubar, keyaccount_generic.getId()).toPath())
										.ifOk((none) -> {
											cache.putLastChangeDateAndValueInCache("KA_MENUBAR_LOGO", null,
													keyaccount_generic
															.getId(), Optional.none());
											return Result.none();
										});
							}
						}
					}

					// Cache changes are persisted once after all three logos; a commit failure is
					// only logged and the method still returns normally.
					try {
						cache.commit();
					} catch (IOException e) {
						Logger logger = LoggerFactory.getLogger(getClass());
						logger.error("Could not commit reloadable resource cache!", e);
					}
				}
			} catch (XTCIServiceException e) {
				e.printStackTrace();
			} catch (XTCIException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			Lang.println("TODO fixme: no datasource");
		}
	}

	/**
	 * Any exception from the download, including a malformed or null URL, is logged; the result is
	 * then a generated stub when makeStubIfFails is true, otherwise null. A failure while
	 * generating the stub escapes as RuntimeException.
	 */
	private InputStream ensureImage(String shortName, String url, boolean makeStubIfFails) {
		InputStream inputStream;
		try {
			inputStream = provideUrlFile(url);
		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed to load from " + url, e);
			// make a stub
			if (makeStubIfFails) {
				try {
					inputStream = generateImage(shortName);
				} catch (Exception e1) {
					throw new RuntimeException("this is not expected", e1);
				}
			} else {
				inputStream = null;
			}
		}
		return inputStream;
	}


	/**
	 * The whole response body is copied into memory so the connection stream can be closed before
	 * returning; the caller receives an in-memory stream.
	 */
	private InputStream provideUrlFile(String url) throws IOException {
		InputStream urlStr = new URL(url).openConnection().getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			UtilIO.transfer(urlStr, out);
			return new ByteArrayInputStream(out.getBackingBuffer());
		} finally {
			urlStr.close();
		}
	}


	/**
	 * Renders a 440 by 120 PNG: for null text a fully transparent bitmap, otherwise white with
	 * black anti-aliased text of size 32. The image goes through a temporary file in the runtime
	 * cache directory, named by a random UUID, which is read back into memory and deleted in
	 * finally.
	 */
	private InputStream generateImage(String str) throws IOException {
		ImageBitmap bitmap = ImageBitmap.createBitmap(440, 120);
		if (str == null) {
			bitmap.eraseColor(0x0);
		} else {
			bitmap.eraseColor(0xffffffff);

			Canvas canvas = new Canvas(bitmap);

			Paint paint = new Paint();
			paint.setTextSize(32);
			paint.setColor(0xff000000);
			paint.setAntiAlias(true);
			// center the text in the bitmap
			float xpos = (bitmap.getWidth() / 2) - (paint.measureText(str) / 2);
			float ypos = (bitmap.getHeight() / 2) + paint.getTextSize() / 2;
			canvas.drawText(str, xpos, ypos, paint);

		}
		File tmpFile = new File(RuntimeContext.getInstance().getCacheDirectory(), UUID.randomUUID().toString() + ".png");
		ImageEncoder.encodeFile(bitmap, tmpFile, ImageFormat.PNG, 90);

		byte[] data = new byte[(int) tmpFile.length()];
		FileInputStream fis = new FileInputStream(tmpFile);
		try {
			fis.read(data);
			return new ByteArrayInputStream(data, 0, data.length);
		} finally {
			fis.close();
			tmpFile.delete();
		}

	}


	/**
	 * Writes the new ordering details file only when a data source pool exists, then updates the
	 * existing orderdetails row with its path and today's date; the UPDATE inserts nothing, so
	 * without a row from an earlier full update no row changes.
	 */
	private void updateOrderingDetails(Connection conn, OrderingDetailsResponse odr) throws SQLException {
		final String sql = "UPDATE xtci_blobs_responses SET xmldata=?, lastUpdated=? WHERE name=?";

		Path vfsOrderDetails = Path.create("cw", "xtci_blobs_responses", ID_ORDERDETAILS);

		if (vfsArticles != null) {
			Result<?, DSErr> res = vfsArticles.execute(Id.createEmpty("cw"), (tx) -> {
				return tx.getAbstraction(DSPathWrite.class).get().write(vfsOrderDetails, (out) -> {
					Streams.transfer(ImplUtil.marshall(odr, ID_ORDERDETAILS), out);
					return Result.none();
				});
			});
			if (res.hasErr()) {
				throw new SQLException(res.getErr().asException());
			}
		}
		PreparedStatement prepStmt = conn.prepareStatement(sql);
		prepStmt.setString(1, vfsOrderDetails.toString());
		prepStmt.setDate(2, new Date(System.currentTimeMillis()));
		prepStmt.setString(3, ID_ORDERDETAILS);
		prepStmt.execute();
	}

	/**
	 * Writes each article that is not deactivated to cw/xtci_blobs_article/<id> and indexes it;
	 * ids are compared as strings, so article 42 is skipped when the list holds "42". A failed
	 * write aborts with SQLException, which the calling transaction lambda turns into an error.
	 */
	private void insertArticles(Connection conn, PricelistResponse pricelistResponse,
	                            List<String> deactivatedArticlesIds, DataSourceTransaction tx) throws SQLException {
		final String sql = "INSERT INTO xtci_blobs_article (id,xmldata) VALUES (?,?)";
		PreparedStatement prepStmt = conn.prepareStatement(sql);

		for (Article article : pricelistResponse.getContent().getArticles().getArticles()) {
			// A null list is allowed and deactivates nothing.
			if (deactivatedArticlesIds != null && deactivatedArticlesIds.contains(String.valueOf(article.getId()))) {
				continue;
			}

			Path vfsArticlePath = Path.create("cw", "xtci_blobs_article", "" + article.getId());
			Result<?, DSErr> written = tx.getAbstraction(DSPathWrite.class).get().write(vfsArticlePath, (out) -> {
				Streams.transfer(ImplUtil.marshall(article, "article"), out);
				return Result.none();
			});
			if (written.hasErr()) {
				throw new SQLException(written.getErr().asException());
			}

			prepStmt.setInt(1, article.getId());
			prepStmt.setString(2, vfsArticlePath.toString());
			prepStmt.execute();

		}
		prepStmt.close();
	}

	/**
	 * Runs only when the response carries an add-on list; each add-on gets a file, an index row in
	 * xtci_blobs_addon and one article_addon row per linked article, which the add-on lookups by
	 * article later join on.
	 */
	private void insertAddons(Connection conn, PricelistResponse pricelistResponse, DataSourceTransaction tx) throws
			SQLException {
		if (pricelistResponse.getContent().getAddOns() != null && pricelistResponse.getContent().getAddOns()
				.getAddOns() != null) {
			final String sqlAddOn = "INSERT INTO xtci_blobs_addon (id,xmldata) VALUES (?,?)";
			final String sqlLink = "INSERT INTO article_addon (articleId,addonId) VALUES (?,?)";

			PreparedStatement addonStmt = conn.prepareStatement(sqlAddOn);
			PreparedStatement linkStmt = conn.prepareStatement(sqlLink);

			for (AddOn addon : pricelistResponse.getContent().getAddOns().getAddOns()) {
				Path vfsAddonPath = Path.create("cw", "xtci_blobs_addon", "" + addon.getId());

				Result<?, DSErr> written = tx.getAbstraction(DSPathWrite.class).get().write(vfsAddonPath, (out) -> {
					Streams.transfer(ImplUtil.marshall(addon, "addon"), out);
					return Result.none();
				});
				if (written.hasErr()) {
					throw new SQLException(written.getErr().asException());
				}

				addonStmt.setInt(1, addon.getId());
				addonStmt.setString(2, vfsAddonPath.toString());
				addonStmt.execute();

				// Link rows are keyed article first, add-on second, matching the articleId and
				// addonId columns queried by getAddOnByArticle and the category lookups.
				for (IDObject aa : addon.getLinkedArticles().getLinkedArticles()) {
					linkStmt.setInt(1, aa.getId());
					linkStmt.setInt(2, addon.getId());
					linkStmt.execute();
				}
			}
			addonStmt.close();
			linkStmt.close();
		}
	}


	/**
	 * Writes each transfer to cw/xtci_blobs_transfer/<id> and indexes it, stopping with
	 * SQLException on the first failed write.
	 */
	private void insertTransfers(Connection conn, PricelistResponse response, DataSourceTransaction tx) throws
			SQLException {
		final String sql = "INSERT INTO xtci_blobs_transfer (id,xmldata) VALUES (?,?)";
		PreparedStatement stmt = conn.prepareStatement(sql);

		for (Transfer t : response.getContent().getTransfers().getTransfers()) {
			Path vfsPath = Path.create("cw", "xtci_blobs_transfer", "" + t.getId());

			Result<?, DSErr> written = tx.getAbstraction(DSPathWrite.class).get().write(vfsPath, (out) -> {
				Streams.transfer(ImplUtil.marshall(t, "transfer"), out);
				return Result.none();
			});
			if (written.hasErr()) {
				throw new SQLException(written.getErr().asException());
			}

			stmt.setInt(1, t.getId());
			stmt.setString(2, vfsPath.toString());
			stmt.execute();
		}
		stmt.close();
	}

	/**
	 * Double-checked lazy creation: the lock is taken only while no cache exists, and the volatile
	 * field makes the finished instance visible to other threads.
	 */
	private EntityCache getCache() {
		if (cache == null) {
			synchronized (this) {
				if (cache == null) {
					cache = new EntityCache(pool, vfsArticles);
				}
			}
		}

		return cache;
	}

	@Override
	public List<String> getBlockedArticles() throws EntityNotFoundException {
		return getCache().getXtciParameters().getDeactivatedArticles();
	}

	@Override
	public Id getKeyaccountLogo(LogoType type) throws EntityNotFoundException {
		// Builds the same id updateKeyaccountLogos writes to,
		// cw/keyaccounts/<keyaccount>/<Type>.png, using the keyaccount stored in the params file.
		return createKeyaccountId(type, getKeyaccount());
	}

	private Id createKeyaccountId(LogoType type, int kaId) {
		return Id.create("cw", "keyaccounts", "" + kaId, type.name() + ".png");
	}

	@Override
	public String getKeyaccountName() throws EntityNotFoundException {
		// Reads keyaccount_data through the cache, which keeps the first name it finds until the
		// cache is replaced.
		return getCache().getKeyaccountName(getKeyaccount());
	}

	/**
	 * Articles are checked before add-ons, so an id present in both resolves to the article's
	 * editor name; an id in neither throws.
	 */
	@Override
	public String getName(int artId) throws EntityNotFoundException {
		if (hasArticle(artId)) {
			return getCache().getArticle(artId).getEditorName();
		}
		if (hasAddon(artId)) {
			return getCache().getAddOn(artId).getEditorName();
		}
		throw new EntityNotFoundException("id=" + artId);
	}

	@Override
	public InputSource getInputSource() throws EntityNotFoundException {
		return getCache().getXtciParameters().getInputSource();
	}

	@Override
	public int getKeyaccount() throws EntityNotFoundException {
		return getCache().getXtciParameters().getKeyaccount();
	}

	@Override
	public CountryCode getPrimaryCountry() throws EntityNotFoundException {
		// The first country in the stored ordering details counts as the primary one.
		return CountryCode.getByCode(getCache().getOrderingDetails().getContent().getCountries().getCountries().get(0)
				.getId());
	}

	@Override
	public CurrencyCode getCurrency() throws EntityNotFoundException {
		// The first listed currency is the one every Money value of this class is created in.
		return CurrencyCode.getByCode(getCache().getOrderingDetails().getContent().getCurrencies().getCurrencies()
				.get(0).getId());
	}

	@Override
	public int getShippingGroupOfArticle(int articleId) throws EntityNotFoundException {
		// Throws EntityNotFoundException when the article has no readable index row or file.
		return getCache().getArticle(articleId).getGroup();
	}

	@Override
	public Locale getLocale() throws EntityNotFoundException {
		// Parses the locale string written by insertProperties; throws when the update never wrote
		// that property.
		return UtilI8N.getLocaleFromString(getCache().getPropertyValue(PROPERTY_XTCI_CLIENT_LOCALE));
	}

	@Override
	public Money getArticlePrice(int articleId, int quantity, DeliveryType deliveryType) throws
			EntityNotFoundException {
		// Wraps the selected price amount in the current currency.
		return Money.moneyOf(getCurrency(), getArticlePriceInternal(articleId, quantity, deliveryType).getPrice());
	}

	/**
	 * Picks a discount price only when the article has discount prices and quantity is not 1;
	 * otherwise the base price for the stored input source and the given delivery type. The Price
	 * is returned, not Money, because getAddonPrice also needs its level. Throws when no price
	 * matches.
	 */
	Price getArticlePriceInternal(int articleId, int quantity, DeliveryType deliveryType) throws
			EntityNotFoundException {
		int deType = getInputSource().getId();
		Article a = getCache().getArticle(articleId);
		Price p = null;
		if (a != null) {
			Prices discountPrices = a.getDiscountPrices();
			if (discountPrices != null && quantity != 1) {
				// find the highest discount quantity reached by the requested quantity
				int bestPrice = 1;
				List<Price> prices = discountPrices.getPrices();
				for (Price price : prices) {
					// Only tiers for the stored input source and the requested delivery type
					// count.
					if (deType == price.getInputSource() && deliveryType.getId() == price.getDeliveryType()) {
						if (quantity >= price.getQuantity()) {
							bestPrice = price.getQuantity();
						}
					}
				}
				if (bestPrice > 1) {
					Log.d(getClass(), "## In getArticlePrice(), quantity: " + quantity + " so get the discount price" +
							" to: " + bestPrice);
					p = discountPrices.getPrice(deType, deliveryType.getId(), bestPrice);
				} else {
					p = a.getBasePrices().getPrice(deType, deliveryType.getId());
				}
			} else {
				p = a.getBasePrices().getPrice(deType, deliveryType.getId());
			}
		}

		// Null means either no base price or no discount price for the chosen tier matched the
		// input source and delivery type.
		if (p == null) {
			throw new EntityNotFoundException("no price for article " + articleId + " for deliveryType " + deliveryType);
		}

		return p;

	}

	@Override
	public Money getArticleBasePrice(int articleId) throws EntityNotFoundException {
		CurrencyCode currencyCode = getCurrency();
		Article a = getCache().getArticle(articleId);
		if (a != null) {
			Iterator<Price> priceIt = a.getBasePrices().getPrices().iterator();
			if (priceIt.hasNext()) {
				Price price = priceIt.next();
				return Money.moneyOf(currencyCode, price.getPrice());
			}
		}
		throw new EntityNotFoundException("article not found " + articleId);
	}

	@Override
	public Money getAddonPrice(int articleId, int addonId, int quantity, DeliveryType deliveryType) throws
			EntityNotFoundException {
		// Prices the add-on against an article quantity of 1, which decides the article's price
		// level for inherited add-on prices.
		return getAddonPrice(articleId, 1, addonId, quantity, deliveryType);
	}

	@Override
	public int getPageStep(int articleId) throws EntityNotFoundException {
		Article article = getCache().getArticle(articleId);
		if (article == null) {
			throw new EntityNotFoundException("article not found " + articleId);
		}
		return article.getPageStep();
	}

	@Override
	public Money getAddonPrice(int articleId, int articleQuantity, int addonId, int addonQuantity, DeliveryType
			deliveryType) throws EntityNotFoundException {
		// Without add-on discounts, returns the first base price matching delivery type and input
		// source, not multiplied by the quantity. With them, the article's price level for
		// articleQuantity is looked up and discount entries are scanned before base entries; the
		// first matching entry that meets its type's condition is returned, and nothing matching
		// throws EntityNotFoundException.
		CurrencyCode currencyCode = getCurrency();
		int deType = getInputSource().getId();
		int de = deliveryType.getId();

		// addon discount prices are only evaluated if the article itself has discount prices
		boolean useHardcodedValues = true;
		Article article = getArticleById(articleId);
		if (article != null) {
			if (article.getDiscountPrices() != null && article.getDiscountPrices().getPrices() != null && article
					.getDiscountPrices().getPrices().size() != 0) {
				useHardcodedValues = false;
			}
		}

		AddOn addon = getCache().getAddOn(addonId);
		// The discount branch needs three things at once: add-on discount prices, an add-on
		// quantity other than 1 and an article that has discount prices; otherwise the base price
		// branch runs.
		if (addon.getDiscountPrices() != null && addonQuantity != 1 && useHardcodedValues == false) {
			Price price = null;
			// we have to get the current article price, because we need to know the price level
			// if the articlePrice level is not the same as the addon level, the discount is not valid
			List<Price> prices = addon.getDiscountPrices().getPrices();
			List<Price> basePrices = addon.getBasePrices().getPrices();

			// Discount entries are scanned before base entries, so a matching discount entry wins
			// over a base one.
			List[] pricesArray = {prices, basePrices};

			// The article price is resolved with articleQuantity, so its level reflects the tier
			// the article quantity reached; this throws when the article has no price.
			Price articlePrice = getArticlePriceInternal(articleId, articleQuantity, deliveryType);

			for (List p : pricesArray) {
				for (int i = 0; i < p.size(); i++) {
					price = (Price) p.get(i);

					if (price.getDeliveryType() == de && price.getInputSource() == deType) {
						if (price.getType() == null) {
							// a price without discount type is a base price
							return Money.moneyOf(currencyCode, price.getPrice() * addonQuantity);
						} else if (price.getType().equals(DiscountType.INHERITED_FOR_ADDONS.getId())) {
							// Inherited prices apply only at the article's level and scale with
							// the quantity: a price of 200 at the matching level and 3 add-ons
							// gives 600.
							if (price.getLevel() == articlePrice.getLevel()) {
								return Money.moneyOf(currencyCode, price.getPrice() * addonQuantity);
							}
						} else if (price.getType().equals(DiscountType.QUANTITY.getId())) {
							// A quantity price is returned as stated, not multiplied, and only
							// when the add-on quantity equals its tier exactly: tier 5 matches
							// quantity 5 but not 6.
							if (addonQuantity == price.getQuantity()) {
								return Money.moneyOf(currencyCode, price.getPrice());
							}
						}
					}
				}
			}
		} else {
			List<Price> basePrices = addon.getBasePrices().getPrices();
			for (int i = 0; i < basePrices.size(); i++) {
				Price price = basePrices.get(i);
				if (price.getDeliveryType() == de && price.getInputSource() == deType) {
					return Money.moneyOf(currencyCode, price.getPrice());
				}
			}
		}
		throw new EntityNotFoundException("no price for addon " + addonId + " for article " + articleId + " for " +
				"deliveryType " + deliveryType);

	}

	/**
	 * The cache throws when an add-on has no row or file, so any exception counts as "not
	 * present".
	 */
	@Override
	public boolean hasAddon(int addonId) {
		try {
			return getCache().getAddOn(addonId) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same as hasAddon: a failed read counts as "no such article".
	 */
	@Override
	public boolean hasArticle(int articleId) {
		try {
			return getCache().getArticle(articleId) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean pricesIncludesVAT() throws EntityNotFoundException {
		// This value and the getters below come from the params file written at update time, read
		// once per cache instance.
		return getCache().getXtciParameters().isPricesIncludesVAT();
	}

	@Override
	public double getVATShare() throws EntityNotFoundException {
		return getCache().getXtciParameters().getVATShare();
	}

	@Override
	public List<DeliveryType> getDeliveryTypes() throws EntityNotFoundException {
		return getCache().getXtciParameters().getDeliveryTypes();
	}

	@Override
	public List<TransferModel> getTransferModels() throws EntityNotFoundException {
		return getCache().getXtciParameters().getTransferModels();
	}

	@Override
	public List<DiscountType> getDiscountTypes() throws EntityNotFoundException {
		return getCache().getXtciParameters().getDiscountTypes();
	}

	@Override
	public List<ArticleCategory> getArticleCategories(int artId) throws EntityNotFoundException {
		// Wraps SQL failures and the RuntimeException thrown for category ids the enum cannot
		// resolve into EntityNotFoundException.
		try {
			return getCache().getArticleCategories(artId);
		} catch (Exception e) {
			throw new EntityNotFoundException("no entity for " + artId, e);
		}
	}

	@Override
	public int getArticleByType(String type) throws EntityNotFoundException {
		try {
			// Maps a production_definitions typeId to its article id through the cache; an unknown
			// type fails when reading the empty result and is reported as EntityNotFoundException.
			return getCache().getArticleIdByType(type);
		} catch (Exception e) {
			throw new EntityNotFoundException("no entity for " + type, e);
		}
	}

	public OrderingDetailsResponse getOrderingDetailsResponse() throws EntityNotFoundException {
		return getCache().getOrderingDetails();
	}

	@Override
	public Date getLastUpdated() throws EntityNotFoundException {
		// Uses the server timestamp stored with the ordering details, not the lastUpdated column
		// of the index table.
		OrderingDetailsResponse tmp = getCache().getOrderingDetails();
		return new Date(tmp.getServerTimestamp().getTime());
	}

	@Override
	public List<DeliveryType> getDeliveryTypes(int articleID) throws EntityNotFoundException {
		// Collects the distinct delivery types of all base prices of the article; the TreeSet
		// removes duplicates and orders them by their natural order.
		Set<DeliveryType> deliveryTypes = new TreeSet<DeliveryType>();
		Article article = getCache().getArticle(articleID);
		List<Price> artPrices = article.getBasePrices().getPrices();
		for (Price artPrice : artPrices) {
			deliveryTypes.add(DeliveryType.fromId(artPrice.getDeliveryType()));
		}
		return new ArrayList<DeliveryType>(deliveryTypes);

	}

	@Override
	public List<DeliveryType> getDeliveryTypes(ArticleCategory category) throws EntityNotFoundException {
		// Union over all articles of the category in order of first appearance; the contains check
		// keeps each delivery type once.
		List<DeliveryType> deliveryTypes = new ArrayList<DeliveryType>();
		List<Integer> articleIDs = getArticles(category);
		if (articleIDs != null) {
			for (int artID : articleIDs) {
				List<DeliveryType> aDeliveryTypes = getDeliveryTypes(artID);
				if (aDeliveryTypes != null) {
					for (DeliveryType deliveryType : aDeliveryTypes) {
						if (!deliveryTypes.contains(deliveryType)) {
							deliveryTypes.add(deliveryType);
						}
					}
				}
			}
		}
		return deliveryTypes;
	}

	@Override
	public List<Integer> getArticles() {
		// Only ids already loaded into the cache are listed: the articles map fills lazily through
		// getArticle, so right after an update the list is empty until articles are read.
		return new ArrayList<Integer>(getCache().articles.keySet());
	}

	@Override
	public List<Integer> getAddOns() throws EntityNotFoundException {
		// As with getArticles, only add-ons read through the cache since it was created are
		// listed.
		return new ArrayList<Integer>(getCache().addons.keySet());
	}

	@Override
	public List<ArticleCategory> getArticleCategories() {
		// Every enum value is returned whether or not any article uses it; hasCategory tells
		// whether one exists.
		return Arrays.asList(ArticleCategory.values());
	}

	@Override
	public List<Integer> getArticles(ArticleCategory articleCategory) {
		// The join with xtci_blobs_article limits the result to articles inserted by the last
		// update, so deactivated and pruned articles drop out. An SQL error is logged and the ids
		// gathered so far are returned.
		List<Integer> result = new ArrayList<Integer>();
		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT article_categories.articleId " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						"WHERE article_categories.categoryId=?";
				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, articleCategory.getId());

				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					int artId = rs.getInt("articleId");
					result.add(artId);
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}
		return result;
	}

	@Override
	public List<Integer> getArticles(ArticleCategory articleCategory, ArticlePaper articlePaper) {
		// Like getArticles(category), further limited to articles whose article_papers type equals
		// the paper's id.
		List<Integer> result = new ArrayList<Integer>();
		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT xtci_blobs_article.id " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						"JOIN article_papers ON article_papers.id = article_categories.articleId " +
						" WHERE article_categories.categoryId=? AND article_papers.type = ?";
				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, articleCategory.getId());
				stmt.setString(2, articlePaper.getId());

				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						int artId = rs.getInt("id");
						result.add(artId);
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}
		return result;
	}

	@Override
	public Article getArticleById(int articleId) throws EntityNotFoundException {
		return getCache().getArticle(articleId);
	}

	@Override
	public AddOn getAddOnById(int articleId) throws EntityNotFoundException {
		return getCache().getAddOn(articleId);
	}

	@Override
	public Set<AddonCategory> getAddonCategories(int articleId) {

		// Tries every AddonCategory through the article_addon and addon_categories join; when none
		// matches or a lookup throws, falls back to the cache's DISTINCT query over the same
		// tables. The result is sorted by the TreeSet.
		try {
			Set<AddonCategory> result = getAddonCategories(articleId, AddonCategory.values());
			if (result.size() == 0) {
				try {
					return new TreeSet<AddonCategory>(getCache().getAddonCategories(articleId));
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			return result;
		} catch (EntityNotFoundException caught) {
			try {
				return new TreeSet<AddonCategory>(getCache().getAddonCategories(articleId));
			} catch (SQLException e) {
				throw new RuntimeException(caught);
			}
		}
	}

	@Override
	public Set<AddonCategory> getAddonCategories(int articleId, AddonCategory... addonCategory) throws
			EntityNotFoundException {
		// A category is included as soon as the article has at least one add-on in it.
		Set<AddonCategory> result = new TreeSet<AddonCategory>();
		for (AddonCategory category : addonCategory) {
			if (getAddOnsByArticle(articleId, category).size() > 0) {
				result.add(category);
			}
		}
		return result;
	}

	@Override
	public List<AddOn> getAddOnByArticle(int articleId) throws EntityNotFoundException {
		// Each add-on id linked to the article is resolved through the cache; an add-on without a
		// readable file throws EntityNotFoundException out of the loop, while SQL errors are
		// logged and end the list early.
		List<AddOn> result = new ArrayList<AddOn>();
		try {
			Connection c = pool.getConnection();
			try {
				PreparedStatement stmt = c.prepareStatement("SELECT addonId FROM article_addon WHERE articleId=?");
				stmt.setInt(1, articleId);
				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						int addonId = rs.getInt("addonId");
						result.add(getAddOnById(addonId));
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}
		return result;
	}

	@Override
	public List<Transfer> getTransfers() throws EntityNotFoundException {
		// Lists every transfer id in the index table and resolves each through the cache; SQL
		// errors are logged and the transfers collected so far are returned.
		List<Transfer> result = new ArrayList<Transfer>();

		ResultSet rs = null;
		try {
			Connection c = pool.getConnection();
			try {
				PreparedStatement stmt = c.prepareStatement("SELECT id FROM xtci_blobs_transfer");
				rs = stmt.executeQuery();
				while (rs.next()) {
					int id = rs.getInt("id");
					result.add(getCache().getTransfer(id));
				}
			} finally {
				c.close();
			}

		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}

		return result;
	}

	@Override
	public List<AddOn> getAddOnsByArticle(int articleId, AddonCategory addonCategory) throws EntityNotFoundException {
		// Selects the add-ons linked to the article whose addon_categories name equals the
		// category's name and resolves each through the cache.
		List<AddOn> result = new ArrayList<AddOn>();

		try {
			Connection c = pool.getConnection();
			try {
				PreparedStatement stmt = c
						.prepareStatement(
								"SELECT * " +
										"FROM addon_categories " +
										"JOIN article_addon ON article_addon.addonId = addon_categories.id " +
										"WHERE addon_categories.name = ? and article_addon.articleId = ?");
				stmt.setString(1, addonCategory.getName());
				stmt.setInt(2, articleId);

				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						int id = rs.getInt("id");
						result.add(getAddOnById(id));
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}

		return result;
	}

	@Override
	public Map<ArticleCover, Integer> getCovers(ArticleCategory articleCategory) throws EntityNotFoundException {
		// For each cover type keeps the article with the lowest first base price; when prices tie,
		// the article read first stays. With two rows of the same type priced 2999 and 2499, the
		// second replaces the first. A missing base price throws out of the loop.
		Map<ArticleCover, Integer> result = new HashMap<ArticleCover, Integer>();
		// this map is for comparison:
		Map<ArticleCover, Money> prices = new HashMap<ArticleCover, Money>();

		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT article_covers.type, xtci_blobs_article.id " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						"JOIN article_covers ON article_covers.id = article_categories.articleId " +
						" WHERE article_categories.categoryId=? ";

				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, articleCategory.getId());

				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						ArticleCover type = ArticleCover.fromStringId(rs.getString("type"));
						int artId = rs.getInt("id");
						// keep the cheapest article per cover
						if (result.containsKey(type)) {
							Money testPrice = getArticleBasePrice(artId);
							if (testPrice.longValue() < prices.get(type).longValue()) {
								result.put(type, artId);
								prices.put(type, testPrice);
							}
						} else {
							result.put(type, artId);
							prices.put(type, getArticleBasePrice(artId));
						}
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
				// The comparison map is only needed while scanning and is emptied once the
				// connection is closed.
				prices.clear();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}

		return result;
	}

	@Override
	public Map<ArticleCover, Integer> getCovers(ArticleCategory articleCategory, ArticlePaper articlePaper) throws
			EntityNotFoundException {
		// Same cheapest-per-cover selection as getCovers(category), further limited to articles
		// whose paper type matches the paper's id.
		Map<ArticleCover, Integer> result = new HashMap<ArticleCover, Integer>();
		// this map is for comparison:
		Map<ArticleCover, Money> prices = new HashMap<ArticleCover, Money>();

		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT article_covers.type, xtci_blobs_article.id " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						"JOIN article_covers ON article_covers.id = article_categories.articleId " +
						" JOIN article_papers ON article_papers.id = article_categories.articleId " +
						" WHERE article_categories.categoryId=? AND article_papers.type=?";

				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, articleCategory.getId());
				stmt.setString(2, articlePaper.getId());

				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						ArticleCover type = ArticleCover.fromStringId(rs.getString("type"));
						int artId = rs.getInt("id");
						// keep the cheapest article per cover
						if (result.containsKey(type)) {
							Money testPrice = getArticleBasePrice(artId);
							if (testPrice.longValue() < prices.get(type).longValue()) {
								result.put(type, artId);
								prices.put(type, testPrice);
							}
						} else {
							result.put(type, artId);
							prices.put(type, getArticleBasePrice(artId));
						}
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
				prices.clear();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}

		return result;
	}

	@Override
	public Map<ArticlePaper, Integer> getPapers(ArticleCategory articleCategory, ArticleCover articleCover) throws
			EntityNotFoundException {
		// Maps each paper type to an article of the category with the given cover; when several
		// articles share a paper type, the last row read wins.
		Map<ArticlePaper, Integer> result = new HashMap<ArticlePaper, Integer>();
		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT article_papers.type, xtci_blobs_article.id " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						"JOIN article_covers ON article_covers.id = article_categories.articleId " +
						" JOIN article_papers ON article_papers.id = article_categories.articleId " +
						" WHERE article_categories.categoryId=? AND article_covers.type=?";

				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, articleCategory.getId());
				// The cover is compared by its lower-cased name here, while getArticle binds the
				// name as it is.
				stmt.setString(2, articleCover.getName().toLowerCase());

				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						ArticlePaper type = ArticlePaper.fromString(rs.getString("type"));
						int artId = rs.getInt("id");
						result.put(type, artId);
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}

		return result;
	}

	@Override
	public ArticleCover getCover(int articleId) {
		// Returns the cover type of the last matching row, or null when none exists or the query
		// fails.
		ArticleCover result = null;
		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT article_covers.type " +
						"FROM article_covers " +
						"WHERE id=? ";
				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, articleId);
				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						ArticleCover type = ArticleCover.fromStringId(rs.getString("type"));
						result = type;
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}
		return result;
	}

	@Override
	public ArticlePaper getPaper(int articleId) throws EntityNotFoundException {
		// Returns the paper type of the last matching row, or null when none exists or the query
		// fails.
		ArticlePaper result = null;
		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT article_papers.type " +
						"FROM article_papers " +
						"WHERE id=?";
				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, articleId);
				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						ArticlePaper type = ArticlePaper.fromString(rs.getString("type"));
						result = type;
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}
		return result;
	}

	@Override
	public Map<ArticlePaper, List<Integer>> getPapers(ArticleCategory category) throws EntityNotFoundException {
		// Groups the category's article ids by paper type, each list in the order the rows arrive.
		Map<ArticlePaper, List<Integer>> result = new HashMap<ArticlePaper, List<Integer>>();
		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT article_papers.type, xtci_blobs_article.id " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						"JOIN article_papers ON article_papers.id = article_categories.articleId " +
						" WHERE article_categories.categoryId=?";

				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, category.getId());

				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						ArticlePaper type = ArticlePaper.fromString(rs.getString("type"));
						List<Integer> artIds = result.get(type);
						if (artIds == null) {
							artIds = new ArrayList<Integer>();
							result.put(type, artIds);
						}
						artIds.add(rs.getInt("id"));
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}

		return result;
	}

	@Override
	public Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory category) throws EntityNotFoundException {
		// For each paper, scans every base price of every article, across all delivery types and
		// input sources, and keeps the article owning the single lowest price; ties keep the
		// earlier one. A paper whose articles have no prices at all is left out.
		Map<ArticlePaper, List<Integer>> papers = getPapers(category);
		Map<ArticlePaper, Integer> result = new HashMap<ArticlePaper, Integer>();
		for (Map.Entry<ArticlePaper, List<Integer>> entry : papers.entrySet()) {
			int currentPrice = Integer.MAX_VALUE;
			Integer currentCheapestArtId = null;
			for (Integer artId : entry.getValue()) {
				Article a = getArticleById(artId);
				for (Price p : a.getBasePrices().getPrices()) {
					if (p.getPrice() < currentPrice) {
						currentPrice = p.getPrice();
						currentCheapestArtId = a.getId();
					}
				}
			}

			if (currentCheapestArtId != null) {
				result.put(entry.getKey(), currentCheapestArtId);
			}
		}
		return result;
	}

	private Money getCheapestArticleBasePrice(List<Integer> artIds) throws EntityNotFoundException {
		// Compares the first base price of each article; an empty id list, as after a failed
		// query, throws with the message "no price found for 0 articles".
		Money currentPrice = null;
		for (Integer id : artIds) {
			Money p = getArticleBasePrice(id);
			if (currentPrice == null || p.getValue() < currentPrice.getValue()) {
				currentPrice = p;
			}
		}

		if (currentPrice == null) {
			throw new EntityNotFoundException("no price found for " + artIds.size() + " articles.");
		}
		return currentPrice;
	}

	@Override
	public Money getCheapestArticleBasePrice(ArticleCategory category) throws EntityNotFoundException {
		// Uses the category's article ids as filtered by getArticles, so only articles from the
		// last update count.
		List<Integer> artIds = getArticles(category);
		return getCheapestArticleBasePrice(artIds);
	}

	@Override
	public Money getCheapestArticleBasePrice(ArticleCategory category, ArticlePaper paper) throws
			EntityNotFoundException {
		List<Integer> artIds = getArticles(category, paper);
		return getCheapestArticleBasePrice(artIds);
	}

	@Override
	public List<String> getDesignLayout(ArticleCategory category) {
		// Returns the ids of all styles stored for the category; the styles can then be read
		// through the design style getters.
		List<String> result = new ArrayList<String>();
		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT id " +
						"FROM styles " +
						" WHERE articleCategory = ?";
				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, category.getId());


				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					while (rs.next()) {
						result.add(rs.getString("id"));
					}
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}

		return result;
	}

	@Override
	public DS_CalendarV1 getDesignStyleCalendar(String id) throws EntityNotFoundException {
		return getCache().getDesignStyleCalendar(id);
	}

	@Override
	public DesignStyle getDesignStylePhotobook(String id) throws EntityNotFoundException {
		return getCache().getDesignStylePhotobook(id);
	}

	@Override
	public List<Country> getCountries() throws EntityNotFoundException {
		return getCache().getOrderingDetails().getContent().getCountries().getCountries();
	}

	@Override
	public Money getPaymentPrice(PaymentMethod paymentMethod) throws EntityNotFoundException {
		// Matches the payment method by its id as a string and returns the first base price of the
		// first matching fee; null when the price list has no fees or no fee matches.
		PricelistResponse pricelistResponse = getCache().getPricelist();
		if (pricelistResponse.getContent().getPaymethodFees() == null) {
			return null;
		}
		for (PaymethodFee paymethodFee : pricelistResponse.getContent().getPaymethodFees().getPaymethodFee()) {
			if (paymethodFee.getPayMethodId().equals(String.valueOf(paymentMethod.getId()))) {
				List<de.brilaro.cewe.xtci.model.Price> prices = paymethodFee.getBasePrices().getPrices();
				int price = prices.get(0).getPrice();
				return Money.moneyOf(getCurrency(), price);
			}
		}
		return null;
	}

	@Override
	public Money getShipmentFees(DeliveryType deliveryType, int inputSource) throws EntityNotFoundException {
		// Shortcut for standard delivery.
		return getShipmentFees(ShipmentMethod.STANDARD_DELIVERY, deliveryType, inputSource);
	}

	@Override
	public Money getShipmentFees(ShipmentMethod method, DeliveryType deliveryType, int inputSource) throws
			EntityNotFoundException {
		// Sums every base price whose delivery type and input source match, across all fee entries
		// for the method: entries of 295 and 100 give 395. A method with no fee yields zero, while
		// a missing fee list yields null.
		PricelistResponse pricelistResponse = getCache().getPricelist();
		if (pricelistResponse.getContent().getShipmentMethodFees() == null) {
			return null;
		}
		if (pricelistResponse.getContent().getShipmentMethodFees().getShipmentMethodFee() == null) {
			return null;
		}

		Money price = Money.moneyOf(getCurrency(), 0L);
		for (ShipmentMethodFee shipmentMethodFee : pricelistResponse.getContent().getShipmentMethodFees()
				.getShipmentMethodFee()) {
			if (shipmentMethodFee.getBasePrices() != null && shipmentMethodFee.getShipmentMethodId() != null &&
					shipmentMethodFee.getShipmentMethodId().equals("" + method.getId())) {
				for (de.brilaro.cewe.xtci.model.Price xtciPrice : shipmentMethodFee.getBasePrices().getPrices()) {
					if (xtciPrice.getDeliveryType() == deliveryType.getId() && xtciPrice.getInputSource() ==
							inputSource) {
						price = price.add(Money.moneyOf(getCurrency(), xtciPrice.getPrice()));

					}
				}
			}
		}

		return price;
	}

	@Override
	public List<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods() throws EntityNotFoundException {
		// Keeps only methods whose id parses to a known ShipmentMethod; a non-numeric id would
		// throw NumberFormatException from Integer.valueOf.
		List<de.brilaro.cewe.xtci.model.ShipmentMethod> result = new ArrayList<de.brilaro.cewe.xtci.model
				.ShipmentMethod>();
		if (getCache().getOrderingDetails() != null &&
				getCache().getOrderingDetails().getContent() != null &&
				getCache().getOrderingDetails().getContent().getShipmentMethods() != null &&
				getCache().getOrderingDetails().getContent().getShipmentMethods().getMethods() != null) {
			for (de.brilaro.cewe.xtci.model.ShipmentMethod shipmethod : getCache().getOrderingDetails().getContent()
					.getShipmentMethods().getMethods()) {
				if (shipmethod.getId() == null || ShipmentMethod.fromId(Integer.valueOf(shipmethod.getId())) == null) {
					continue;
				}
				result.add(shipmethod);
			}
		}
		return result;
	}

	@Override
	public String getNameForShipmentMethod(ShipmentMethod method) throws EntityNotFoundException {
		// Returns the name of the first listed method whose id resolves to the given enum value;
		// throws when none does or the ordering details lack shipment methods.
		if (getCache().getOrderingDetails() != null &&
				getCache().getOrderingDetails().getContent() != null &&
				getCache().getOrderingDetails().getContent().getShipmentMethods() != null &&
				getCache().getOrderingDetails().getContent().getShipmentMethods().getMethods() != null) {

			for (de.brilaro.cewe.xtci.model.ShipmentMethod shipmethod : getCache().getOrderingDetails().getContent()
					.getShipmentMethods().getMethods()) {
				if (shipmethod.getId() == null || ShipmentMethod.fromId(Integer.valueOf(shipmethod.getId())) == null) {
					continue;
				}
				if (ShipmentMethod.fromId(Integer.valueOf(shipmethod.getId())) == method) {
					return shipmethod.getName();
				}
			}

		}
		throw new EntityNotFoundException("No name for ShipmentMethod: " + method);
	}

	@Override
	public List<ServiceApiResource> getServiceApiResources() throws EntityNotFoundException {
		// Returns the resource list from the stored ordering details.
		return getCache().getOrderingDetails().getContent().getServiceApiResources().getServiceApiResources();
	}

	@Override
	public String getPaymentName(PaymentMethod paymentMethod) throws EntityNotFoundException {
		// Returns the name of the first payment method with the same id, or null when none
		// matches.
		OrderingDetailsResponse tmp = getCache().getOrderingDetails();
		List<PayMethod> methods = tmp.getContent().getPayMethods().getPaymethods();
		for (PayMethod method : methods) {
			if (method.getId() == paymentMethod.getId()) {
				return method.getName();
			}
		}
		return null;
	}

	@Override
	public boolean hasPhotosSofort() {
		try {
			// True only when the stored ordering details list a group with id 23; missing ordering
			// details count as false.
			List<Group> groups = getCache().getOrderingDetails().getContent().getGroups().getGroups();
			for (Group group : groups) {
				if (group.getId() == 23) {
					return true;
				}
			}
		} catch (EntityNotFoundException e) {
			return false;
		}
		return false;
	}

	@Override
	public boolean isSupportedCMP() {
		try {
			// True when any service API resource has the service type "myphotos"; every Throwable,
			// such as missing data, is logged and answered with false.
			List<ServiceApiResource> sapis = getCache().getOrderingDetails().getContent().getServiceApiResources().getServiceApiResources();
			for (ServiceApiResource serviceApiResource : sapis) {
				if (serviceApiResource.getServiceType().equals("myphotos")) {
					return true;
				}
			}
		}catch (Throwable e){
			final Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("cant find: ", e);
		}
		return false;
	}

	@Override
	public Integer getInternationalPostcardPostage() {
		try {
			// Returns the id only when that fixed add-on can be read from the cache; otherwise
			// null.
			AddOn addOn = getAddOnById(8616);
			return addOn == null ? null : addOn.getId();
		} catch (EntityNotFoundException ignored) {
		}
		return null;
	}

	@Override
	public boolean hasCategory(ArticleCategory aCategory) {
		return hasArticleCategory(aCategory);
	}

	@Override
	public boolean hasArticlesWithAllCategories(ArticleCategory... categories) {
		return hasArticleWithCategories(categories);
	}

	/**
	 * @return true if there is an article related to this category
	 */
	public boolean hasArticleCategory(ArticleCategory articleCategory) {
		// LIMIT 1 ends the query at the first article of the category that was inserted by the
		// last update; SQL errors count as false.
		boolean hasArticleWithCategory = false;
		try {
			Connection c = pool.getConnection();
			try {

				final String sql = "SELECT article_categories.articleId " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						" WHERE article_categories.categoryId=? " +
						" LIMIT 1";
				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, articleCategory.getId());

				ResultSet rs = stmt.executeQuery();
				hasArticleWithCategory = rs.next();
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}
		return hasArticleWithCategory;
	}

	/**
	 * @return true if there is an article related to all these categories
	 */
	public boolean hasArticleWithCategories(ArticleCategory... category) {
		// An IN list with one placeholder per argument plus a HAVING count over the distinct
		// categories finds an article carrying all of them: for (A, B, A) there are three
		// placeholders and HAVING ... = 2, so an article in both A and B qualifies.
		boolean hasArticleWithCategory = false;
		try {
			Connection c = pool.getConnection();
			try {

				// Create SQL query that selects at least 1 row with all these ArticleCategories
				final String sql = "SELECT article_categories.articleId " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						" WHERE article_categories.categoryId IN (" + UtilText.join(Collections.nCopies(category
						.length, "?"), ",") + ") " +
						" GROUP BY article_categories.articleId " +
						" HAVING COUNT(DISTINCT article_categories.categoryId) = " +
						new HashSet<ArticleCategory>(Arrays.asList(category)).size() + " " +
						" LIMIT 1";

				PreparedStatement stmt = c.prepareStatement(sql);
				for (int i = 0; i < category.length; i++) {
					stmt.setInt(i + 1, category[i].getId());
				}

				ResultSet rs = stmt.executeQuery();
				hasArticleWithCategory = rs.next();
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}
		return hasArticleWithCategory;
	}


	@Override
	public String getCreditCardName(CreditCard creditCard) throws EntityNotFoundException {
		OrderingDetailsResponse tmp = getCache().getOrderingDetails();
		List<de.brilaro.cewe.xtci.model.CreditCard> creditCards = tmp.getContent().getCreditCards().getCreditCards();
		for (de.brilaro.cewe.xtci.model.CreditCard card : creditCards) {
			if (card.getId() == creditCard.getId()) {
				return card.getName();
			}
		}
		return null;
	}

	@Override
	public int getTemplateCountByFilter(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		// Counts with filterOnlyArticles false, so every ArticleCategory filter is kept.
		RefInt count = new RefInt();
		getTemplates(filters, count, false, null);
		return count.get();
	}

	@Override
	public int getTemplateCount(List<Filter> filters) throws EntityNotFoundException {
		// Counts with filterOnlyArticles true, so category filters outside
		// mTemplateArticleCategories are dropped first.
		RefInt count = new RefInt();
		getTemplates(filters, count, true, null);
		return count.get();
	}


	void buildSqlStrings(RefInt i, StringBuilder sqljoin, StringBuilder sqlcond, List<LayoutProvider.Filter> filters,
	                     List<Integer> filterTypes, List<String> filterValues) {

		// Each filter adds its own alias of layouts_filter through a join plus one AND clause; two
		// plain filters give "( 0=0 AND ( filter1.field=? AND filter1.value=? ) AND (
		// filter2.field=? AND filter2.value=? ) )". filterTypes and filterValues are parallel
		// lists that makeStatement binds in the same order.
		sqlcond.append("( 0=0");
		for (LayoutProvider.Filter filter : filters) {

			i.incrementAndGet();
			sqlcond.append(" AND");
			sqljoin.append(String.format(" JOIN layouts_filter AS filter%d ON layouts.id=filter%d.idLayout", i.get(), i
					.get()));

			if (filter instanceof FilterOR) {
				// The OR group starts from 0=1 so that each appended "OR (...)" alone decides;
				// every value adds one type and value pair to the parallel lists.
				sqlcond.append(String.format(" ( 0=1"));
				for (final String val : ((FilterOR) filter).getValues()) {
					sqlcond.append(String.format(" OR (filter%d.field=? AND filter%d.value=?)", i.get(), i
							.get()));
					filterTypes.add(filter.getType().getId());
					filterValues.add(val);
				}
				sqlcond.append(")");
			} else if (filter instanceof FilterBetween) {
				sqlcond.append(String.format(" ( filter%d.field=? AND (filter%d.value BETWEEN ? AND ?) ) ", i.get(), i
						.get()));

				filterTypes.add(filter.getType().getId());

				// null marks the second value of the range, which has no field parameter
				filterTypes.add(null);
				final FilterBetween filterBetween = (FilterBetween) filter;
				filterValues.add("" + filterBetween.getMin());
				filterValues.add("" + filterBetween.getMax());

			} else {
				sqlcond.append(String.format(" ( filter%d.field=? AND filter%d.value=? ) ", i.get(), i.get()));

				filterTypes.add(filter.getType().getId());
				filterValues.add(filter.getValue());
			}
		}
		sqlcond.append(")");
	}


	/**
	 * Creates a sql statement depending on the given list of filters.
	 */
	public PreparedStatement makeStatement(Connection connection,
	                                       List<LayoutProvider.Filter> filters) throws SQLException {

		// The counter starts at 0 and buildSqlStrings increments it before each filter, so aliases
		// are numbered filter1, filter2 and so on.
		RefInt i = new RefInt(0);
		List<Integer> filterTypes = new ArrayList<Integer>();
		List<String> filterValues = new ArrayList<String>();
		StringBuilder sqljoin = new StringBuilder();
		StringBuilder sqlcond = new StringBuilder();

		buildSqlStrings(i, sqljoin, sqlcond, filters, filterTypes, filterValues);

		final String sql = "SELECT layouts.id " +
				"FROM layouts" +
				" " + sqljoin.toString() + " " +
				"WHERE" +
				" " + sqlcond.toString() + " "
				+ "ORDER BY layouts.imageAreas";

		PreparedStatement stmt = connection.prepareStatement(sql);
		// For each entry binds the field id when present and then the value: a range filter of
		// type 7 from 2 to 4 yields types [7, null] and values ["2", "4"], bound as ?1=7, ?2="2",
		// ?3="4", matching "field=? AND value BETWEEN ? AND ?".
		for (int j = 0, k = 1; j < filterTypes.size(); ) {
			if (filterTypes.get(j) != null) {
				stmt.setInt(k++, filterTypes.get(j));
			}
			stmt.setString(k++, filterValues.get(j++));
		}

		return stmt;
	}

	/**
	 * Returns the ids of the templates matching the given filters. If out_count is given, only the number of
	 * matches is set and an empty list is returned.
	 */
	protected List<String> getTemplateIds(List<LayoutProvider.Filter> filters, RefInt out_count, boolean
			filterOnlyArticles, final LayoutFilterRef optFilters) throws EntityNotFoundException {

		// With filterOnlyArticles, an ArticleCategory filter's value is parsed as a category id
		// and the filter is kept only for template categories; a non-numeric value throws
		// NumberFormatException.
		List<LayoutProvider.Filter> filterc = new ArrayList<Filter>(filters.size());
		for (LayoutProvider.Filter f : filters) {
			if (filterOnlyArticles && f.getType().equals(FilterEnum.ArticleCategory)) {
				ArticleCategory aCat = ArticleCategory.fromId(Integer.parseInt(f.getValue()));
				if (mTemplateArticleCategories.contains(aCat)) {
					filterc.add(f);
				}
			} else {
				filterc.add(f);
			}
		}

		if (mUseLayoutMetas) {
			// Uses the caller's layouts when given, otherwise loads all. If loading yields null,
			// getLayouts rejects it with IllegalArgumentException, which the Throwable handler
			// turns into EntityNotFoundException.
			LayoutFilterRef tmpFilters = optFilters == null ? loadLayoutFilters() : optFilters;
			try {
				LayoutRefs.ILayouts layouts = getLayouts(tmpFilters);
				LayoutMeta[] metas = LayoutMeta.filterByPredicate(layouts.getMetas(), LayoutMeta.compileFilters
						(filterc));

				if (out_count != null) {
					out_count.set(metas.length);

					// Count mode: only the number of matching metas is reported, and the returned
					// list stays empty.
					return new ArrayList<String>();
				} else {
					List<String> res = new ArrayList<String>(metas.length);
					for (LayoutMeta meta : metas) {
						res.add(meta.getLayoutId());
					}
					return res;
				}
			} catch (Throwable e) {
				throw new EntityNotFoundException(e);
			} finally {
				// Only a reference loaded in this call is released; a reference passed in stays
				// owned by the caller.
				if (optFilters == null && tmpFilters != null) {
					getLayouts(tmpFilters).release();
				}
			}
		} else {

			List<String> res = new ArrayList<String>();
			Connection connection = null;
			ResultSet rs = null;
			try {

				connection = pool.getConnection();
				PreparedStatement stmt = makeStatement(connection, filterc);

				rs = stmt.executeQuery();
				while (rs.next()) {
					// In count mode each row only increments the counter and no id is collected.
					if (out_count != null) {
						out_count.incrementAndGet();
					} else {
						String templateId = rs.getString("id");
						res.add(templateId);
					}
				}

			} catch (SQLException e) {
				Logger logger = LoggerFactory.getLogger(getClass());
				logger.error("failed executing SQL", e);


			} finally {
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException e) {
						Logger logger = LoggerFactory.getLogger(getClass());
						logger.error("failed executing SQL", e);
					}
				}
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						Logger logger = LoggerFactory.getLogger(getClass());
						logger.error("failed executing SQL", e);
					}
				}

			}
			return res;
		}
	}

	/**
	 * Returns the templates matching the given filters. If out_count is given, only the number of matches is set.
	 */
	protected List<Template> getTemplates(List<LayoutProvider.Filter> filters, RefInt out_count, boolean
			filterOnlyArticles, final LayoutFilterRef optFilters) throws EntityNotFoundException {

		// With the WIZ feature active, templates are always fully loaded, even when only the count
		// is wanted, and the count is the list size.
		if (FeaturesResources.USE_WIZ_DB_LAYOUT_FILTER.isActive()) {
			List<Template> templates = getTemplates_wiz(filters, out_count, filterOnlyArticles);
			if (out_count != null) {
				out_count.set(templates.size());
			}
			return templates;
		}
		return getTemplates_h2(filters, out_count, filterOnlyArticles, optFilters);
	}

	/**
	 * Drops category filters outside the template set and then writes the filtered list back into
	 * the caller's list, so the caller's filters change. The remaining filters are turned into a
	 * query over the WIZ "layouts" table, and each resulting id is resolved through
	 * getTemplateById.
	 */
	private List<Template> getTemplates_wiz(List<LayoutProvider.Filter> filtersIn, RefInt out_count, boolean
			filterOnlyArticles) throws EntityNotFoundException {

		List<LayoutProvider.Filter> filters = new ArrayList<Filter>(filtersIn.size());
		for (LayoutProvider.Filter f : filtersIn) {
			if (filterOnlyArticles && f.getType().equals(FilterEnum.ArticleCategory)) {
				ArticleCategory aCat = ArticleCategory.fromId(Integer.parseInt(f.getValue()));
				if (mTemplateArticleCategories.contains(aCat)) {
					filters.add(f);
				}
			} else {
				filters.add(f);
			}
		}

		filtersIn.clear();
		filtersIn.addAll(filters);

		List<Template> templates = new ArrayList<>();
		WIZDataSource wizDataSource = (WIZDataSource) vfsArticles.get("cw").get();
		Result<None, DSErr> execResult = wizDataSource.execute(DataSource.IsolationLevel.Default, (tx) -> {
			try {
				DSWizDB db = tx.getAbstraction(DSWizDB.class).get();
				WizDBTransaction dbTx = db.getTransaction();
				Iterable<String> ids = dbTx.query(makeWizStatement(dbTx, filtersIn), (entry) -> entry.getPrimaryKey());
				for (String id : ids) {
					// Each lookup acquires and releases its own reference to all layouts.
					Template template = getTemplateById(id);
					templates.add(template);
				}
			} catch (Exception e) {
				return Result.err(DSErr.auto(e));
			}
			return Result.none();
		});

		execResult.assertOk();

		return templates;
	}

	private WizDBTransaction.Statement makeWizStatement(WizDBTransaction dbTx, List<Filter> filterc) {
		// The first filter that is not a range filter opens the WHERE, FilterOR chains with OR,
		// range filters use isInRange, and all others chain with AND. [A=x, B from 1 to 3] gives
		// where(A).is(x).and(B).isInRange(1, 3); with no filters every row is selected.
		WizDBTransaction.Table sel = dbTx.select().from("layouts");
		WizDBTransaction.Statement q = null;
		for (LayoutProvider.Filter f : filterc) {
			if (q == null && !(f instanceof FilterBetween)) {
				q = sel.where(f.getType().getName()).is(f.getValue());
			} else if (f instanceof FilterOR) {
				q = q.or(f.getType().getName()).is(f.getValue());
			} else if (f instanceof FilterBetween) {
				FilterBetween filterBetween = (FilterBetween) f;
				q = (q == null ? sel.where(f.getType().getName()) : q.and(f.getType().getName())).isInRange(filterBetween
						.getMin(), filterBetween.getMax());
			} else {
				q = q.and(f.getType().getName()).is(f.getValue());
			}
		}
		if (q == null) {
			q = sel.all();
		}
		return q;
	}

	private List<Template> getTemplates_h2(List<LayoutProvider.Filter> filters, RefInt out_count, boolean
			filterOnlyArticles, final LayoutFilterRef optFilters) throws EntityNotFoundException {

		// Same category filtering as getTemplateIds, applied before either lookup path.
		List<LayoutProvider.Filter> filterc = new ArrayList<Filter>(filters.size());
		for (LayoutProvider.Filter f : filters) {
			if (filterOnlyArticles && f.getType().equals(FilterEnum.ArticleCategory)) {
				ArticleCategory aCat = ArticleCategory.fromId(Integer.parseInt(f.getValue()));
				if (mTemplateArticleCategories.contains(aCat)) {
					filterc.add(f);
				}
			} else {
				filterc.add(f);
			}
		}


		if (mUseLayoutMetas) {
			// In metadata mode one reference serves both the id search and every template read, so
			// the layouts are loaded once per call; passing it on keeps getTemplateIds from
			// releasing it.
			LayoutFilterRef tmpFilters = optFilters;
			if (tmpFilters == null) {
				tmpFilters = loadLayoutFilters();
			}

			try {
				// In count mode this returns an empty list after setting the count, so no
				// templates are read.
				List<String> templateIds = getTemplateIds(filterc, out_count, filterOnlyArticles, tmpFilters);

				List<Template> res = new ArrayList<Template>(templateIds.size());
				for (String id : templateIds) {
					res.add(getTemplateById(id, tmpFilters));
				}

				return res;
			} finally {
				if (optFilters == null && tmpFilters != null) {
					getLayouts(tmpFilters).release();
				}
			}
		} else {
			// Without layout metadata, matching ids come from the SQL filter joins, and each id is
			// read as a template unless only counting.
			List<Template> res = new ArrayList<Template>();
			Connection connection = null;
			ResultSet rs = null;
			try {
				connection = pool.getConnection();
				PreparedStatement stmt = makeStatement(connection, filterc);

				rs = stmt.executeQuery();
				while (rs.next()) {
					if (out_count != null) {
						out_count.incrementAndGet();
					} else {
						String templateId = rs.getString("id");
						Template create = getTemplateById(templateId);
						res.add(create);
					}
				}

			} catch (SQLException e) {
				Logger logger = LoggerFactory.getLogger(getClass());
				logger.error("failed executing SQL", e);


			} finally {
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException e) {
						Logger logger = LoggerFactory.getLogger(getClass());
						logger.error("failed executing SQL", e);
					}
				}

				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						Logger logger = LoggerFactory.getLogger(getClass());
						logger.error("failed executing SQL", e);
					}
				}
			}
			return res;
		}

	}

	@Override
	public List<Template> getTemplates(List<Filter> filters) throws EntityNotFoundException {
		// The public getTemplates variants keep only template-category filters; the ByFilter
		// variants below pass false and keep every filter.
		return getTemplates(filters, null, true, null);
	}

	@Override
	public List<String> getTemplateIds(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getTemplateIds(filters, null, true, null);
	}

	@Override
	public List<String> getTemplateIdsByFilter(List<LayoutProvider.Filter> filters, LayoutFilterRef ref) throws
			EntityNotFoundException {
		return getTemplateIds(filters, null, false, ref);
	}

	@Override
	public List<String> getTemplateIdsByFilter(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getTemplateIds(filters, null, false, null);
	}

	@Override
	public List<Template> getTemplates(List<LayoutProvider.Filter> filters, LayoutFilterRef ref) throws
			EntityNotFoundException {
		return getTemplates(filters, null, true, ref);
	}

	@Override
	public List<Template> getTemplatesByFilter(List<LayoutProvider.Filter> filters, LayoutFilterRef ref) throws
			EntityNotFoundException {
		return getTemplates(filters, null, false, ref);
	}

	@Override
	public List<Template> getTemplatesByFilter(List<LayoutProvider.Filter> filters) throws EntityNotFoundException {
		return getTemplatesByFilter(filters, null);
	}

	@Override
	public Template getTemplateById(String templateId) throws EntityNotFoundException {
		// Acquires a fresh reference on all layouts for this one lookup and releases it in
		// finally; throws when no layouts could be loaded.
		LayoutFilterRef ref = loadLayoutFilters();
		if (ref == null) {
			throw new EntityNotFoundException("no layouts loaded for " + templateId);
		}
		try {
			return getTemplateById(templateId, ref);
		} finally {
			getLayouts(ref).release();
		}
	}

	@Override
	public Template getTemplateById(String templateId, LayoutFilterRef ref) throws EntityNotFoundException {
		if (ref == null) {
			// as getTemplateIdsByFilter: no collection (a style naming none) means all layouts
			return getTemplateById(templateId);
		}
		// Rejects references not created by this class; any failure while reading the template is
		// reported as EntityNotFoundException.
		LayoutRefs.ILayouts layouts = getLayouts(ref);
		try {
			return layouts.getTemplate(templateId);
		} catch (Exception e) {
			throw new EntityNotFoundException(e);
		}
	}

	/**
	 * matches() requires the whole value to be one of these words, so "lax" passes and "relaxed"
	 * does not.
	 */
	static Pattern sKnownSubCategory = Pattern.compile("(lax|fancy|tilted|lap|full|large)");

	private boolean isKnownSubCategory(String pattern) {
		return sKnownSubCategory.matcher(pattern).matches();
	}

	@Override
	public List<String> getSubCategories(List<Filter> filter) throws EntityNotFoundException {
		return getSubCategories(filter, null);
	}

	@Override
	public List<String> getSubCategories(List<Filter> filter, LayoutFilterRef ref) throws EntityNotFoundException {
		// Collected in a HashSet, so each subcategory appears once and the order of the returned
		// list is unspecified.
		Set<String> uniqueCategories = new HashSet<String>();

		for (Template t : getTemplates(filter, null, true, ref)) {
			for (InnerElementString category : t.getFilter().getSubCategories()) {
				// only subcategories of the known set are taken over
				if (isKnownSubCategory(category.getValue())) {
					uniqueCategories.add(category.getValue());
				}
			}
		}

		List<String> res = new ArrayList<String>(uniqueCategories);

		return res;
	}


	@Override
	public List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> templateFilterList, LayoutFilterRef
			optLayoutFilter) throws
			EntityNotFoundException {
		// Returns the sorted, distinct image-area counts of all layouts matching the filters; only
		// the first ImageAreas value of each layout is read. A null result from loadLayoutFilters
		// makes getLayouts throw IllegalArgumentException.
		LayoutFilterRef tmpFilters = optLayoutFilter;
		if (tmpFilters == null) {
			tmpFilters = loadLayoutFilters();
		}
		LayoutRefs.ILayouts layouts = getLayouts(tmpFilters);

		ArrayList<Integer> retCombinations = new ArrayList<Integer>(64);

		try {
			LayoutMeta[] metas = LayoutMeta.filterByPredicate(layouts.getMetas(), LayoutMeta.compileFilters
					(templateFilterList));


			for (LayoutMeta meta : metas) {
				String[] key = meta.getMetas(FilterEnum.ImageAreas);
				if (key != null && key.length > 0) {
					int freeArea = LayoutMeta.parseInteger(key[0]);
					// insert sorted and without duplicates
					int idx = Collections.binarySearch(retCombinations, freeArea);
					if (idx < 0) {
						idx = -idx - 1;
						retCombinations.add(idx, freeArea);
					}
				}
			}
			return retCombinations;
		} catch (InterruptedException e) {
			throw new EntityNotFoundException(e);
		} finally {
			if (optLayoutFilter == null) {
				layouts.release();
			}
		}
	}

	@Override
	public List<Integer> getLayoutPhotosPerPageCombinations(List<Filter> templateFilterList) throws
			EntityNotFoundException {
		return getLayoutPhotosPerPageCombinations(templateFilterList, null);
	}

	@Override
	public Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper) throws
			EntityNotFoundException {

		// Looks up the article for a category, cover name and paper id and returns the first
		// matching row; with no row, reading the id after the failed next() throws SQLException,
		// which is logged, so null is returned.
		Article result = null;
		try {
			Connection c = pool.getConnection();
			try {
				final String sql = "SELECT xtci_blobs_article.id " +
						"FROM article_categories " +
						" JOIN xtci_blobs_article ON article_categories.articleId = xtci_blobs_article.id " +
						"JOIN article_covers ON article_covers.id = article_categories.articleId " +
						" JOIN article_papers ON article_papers.id = article_categories.articleId " +
						" WHERE article_categories.categoryId=? AND article_covers.type=? AND article_papers.type " +
						"= ?";
				PreparedStatement stmt = c.prepareStatement(sql);
				stmt.setInt(1, category.getId());
				stmt.setString(2, cover.getName());
				stmt.setString(3, paper.getId());

				ResultSet rs = null;
				try {
					rs = stmt.executeQuery();
					rs.next();

					int articleId = rs.getInt("id");
					result = getArticleById(articleId);
				} finally {
					if (rs != null) {
						rs.close();
					}
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			Logger logger = LoggerFactory.getLogger(getClass());
			logger.error("failed executing SQL", e);
		}

		return result;
	}

	@Override
	public AddonCategory getAdditionalPagesAddonCategory(int artId) throws EntityNotFoundException {
		// The page step must be positive, since it selects the add-on category for additional
		// pages.
		Article article = getArticleById(artId);
		int maxPages = article.getPageStep();
		if (maxPages <= 0) {
			Log.e(getClass(), "pageStep not set for article " + artId);
			throw new EntityNotFoundException("pageStep not set for article " + artId);
		}
		return AddonCategory.getAddonPagesForPageStep(maxPages);
	}

	/**
	 * Holds what one update wrote: each getter first looks in its map, otherwise reads the index
	 * row, rebuilds the stored path and unmarshals the file from the "cw" data source, then keeps
	 * the result. Failed reads are not stored, so they are retried. Public getters synchronize on
	 * the instance, and a new instance replaces this one after each update.
	 */
	static class EntityCache {
		private Map<Integer, Article> articles;
		private Map<Integer, AddOn> addons;
		private Map<Integer, Transfer> transfers;
		private Map<Integer, List<ArticleCategory>> art2categories;
		private Map<String, Integer> otxtType2ArticleId;
		private Map<Integer, List<AddonCategory>> art2addonCategories;
		private Map<String, DS_CalendarV1> stylesCal;
		private Map<String, DesignStyle> stylesPB;
		private Map<String, Template> templates;
		private ConnectionPool pool;
		private String keyaccountName;
		private OrderingDetailsResponse orderDetails;
		private XtciParameters parameters;
		private PricelistResponse pricelist;
		private DataSourcePool vfsArticles;

		public EntityCache(ConnectionPool pool, DataSourcePool vfsArticles) {
			super();
			this.pool = pool;
			articles = new HashMap<Integer, Article>();
			addons = new HashMap<Integer, AddOn>();
			transfers = new HashMap<Integer, Transfer>();
			otxtType2ArticleId = new HashMap<String, Integer>();
			art2addonCategories = new HashMap<Integer, List<AddonCategory>>();
			art2categories = new HashMap<Integer, List<ArticleCategory>>();
			templates = new HashMap<String, Template>();
			stylesPB = new HashMap<String, DesignStyle>();
			stylesCal = new HashMap<String, DS_CalendarV1>();
			this.vfsArticles = vfsArticles;
		}

		/**
		 * The name found by the first successful call is kept and returned for every later call,
		 * whatever id is passed; with no row, reading after the failed next() throws and is
		 * reported as EntityNotFoundException.
		 */
		public synchronized String getKeyaccountName(int keyaccountId) throws EntityNotFoundException {
			if (keyaccountName != null) {
				return keyaccountName;
			}

			try {
				Connection conn = pool.getConnection();
				try {
					String sql = "select name from keyaccount_data where keyaccount=" + keyaccountId;
					ResultSet rs = conn.createStatement().executeQuery(sql);
					try {
						rs.next();
						keyaccountName = rs.getString(1);
						return keyaccountName;
					} finally {
						rs.close();
					}
				} finally {
					conn.close();
				}
			} catch (Exception e) {
				throw new EntityNotFoundException("keyaccount:" + keyaccountId, e);
			}
		}

		/**
		 * Not cached: every call queries the properties table and returns the first row's value. A
		 * missing key is rethrown unchanged, while any other failure is wrapped.
		 */
		public synchronized String getPropertyValue(String key) throws EntityNotFoundException {

			try {
				Connection conn = pool.getConnection();
				try {
					PreparedStatement st = conn.prepareStatement("SELECT value FROM properties WHERE key=?");
					st.setString(1, key);

					ResultSet rs = st.executeQuery();
					try {
						List<String> retList = new ArrayList<String>(2);
						if (rs.next()) {
							return rs.getString(1);
						} else {
							throw new EntityNotFoundException("no such property " + key);
						}

					} finally {
						rs.close();
					}
				} finally {
					conn.close();
				}
			} catch (EntityNotFoundException e) {
				throw e;
			} catch (Exception e) {
				throw new EntityNotFoundException(e);
			}
		}

		/**
		 * A failed read leaves no entry, so the next call for the same id reads again.
		 */
		public synchronized Article getArticle(int id) throws EntityNotFoundException {
			Article r = articles.get(id);
			if (r == null) {
				try {
					r = readArticle(id);
					articles.put(id, r);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: " + id, e);
				}
			}
			return r;
		}

		public synchronized Transfer getTransfer(int id) throws EntityNotFoundException {
			Transfer transfer = transfers.get(id);
			if (transfer == null) {
				try {
					transfer = readTransfer(id);
					transfers.put(id, transfer);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: " + id, e);
				}
			}
			return transfer;
		}

		/**
		 * The connection is taken before the map check, so even a cache hit borrows one from the
		 * pool. Results are stored as unmodifiable lists; an id the enum cannot resolve throws
		 * RuntimeException and stores nothing.
		 */
		public synchronized List<ArticleCategory> getArticleCategories(int articleId) throws SQLException {
			Connection conn = pool.getConnection();
			try {
				List<ArticleCategory> result = art2categories.get(articleId);
				if (result != null) {
					return result;
				}
				PreparedStatement st = conn.prepareStatement("SELECT categoryId FROM article_categories WHERE " +
						"articleId=?");
				st.setInt(1, articleId);
				ResultSet rs = st.executeQuery();
				try {
					List<ArticleCategory> tmp = new ArrayList<ArticleCategory>(2);
					while (rs.next()) {
						int catID = rs.getInt(1);
						ArticleCategory cat = ArticleCategory.fromId(catID);
						if (cat == null) {
							throw new RuntimeException(
									"db contains category which cannot be resolved by enum " + catID);
						}
						tmp.add(cat);
					}
					result = Collections.unmodifiableList(tmp);
					art2categories.put(articleId, result);
					return result;
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		/**
		 * Caches the distinct add-on category names linked to the article as an unmodifiable list;
		 * an unresolvable name throws RuntimeException and stores nothing.
		 */
		public synchronized List<AddonCategory> getAddonCategories(int articleId) throws SQLException {
			Connection conn = pool.getConnection();
			try {
				List<AddonCategory> result = art2addonCategories.get(articleId);
				if (result != null) {
					return result;
				}
				PreparedStatement st = conn.prepareStatement("SELECT DISTINCT addon_categories.name FROM addon_categories " +
						"JOIN article_addon ON article_addon.addonId = addon_categories.id WHERE article_addon.articleId=?");
				st.setInt(1, articleId);
				ResultSet rs = st.executeQuery();
				try {
					List<AddonCategory> tmp = new ArrayList<AddonCategory>(2);
					while (rs.next()) {
						String catID = rs.getString(1);
						AddonCategory cat = AddonCategory.fromStringId(catID);
						if (cat == null) {
							throw new RuntimeException(
									"db contains category which cannot be resolved by enum " + catID);
						}
						tmp.add(cat);
					}
					result = Collections.unmodifiableList(tmp);
					art2addonCategories.put(articleId, result);
					return result;
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		/**
		 * Maps a typeId to its article id and caches it; an unknown type makes the read after the
		 * failed next() throw SQLException.
		 */
		public synchronized int getArticleIdByType(String name) throws SQLException {
			Connection conn = pool.getConnection();
			try {
				Integer result = otxtType2ArticleId.get(name);
				if (result != null) {
					return result;
				}
				PreparedStatement st = conn.prepareStatement("SELECT articleId FROM production_definitions WHERE typeId=?");
				st.setString(1, name);
				ResultSet rs = st.executeQuery();
				try {
					rs.next();
					int res = rs.getInt(1);
					otxtType2ArticleId.put(name, res);
					return res;
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		/**
		 * Reads the template straight from cw/layouts/<id> without an index row and caches it
		 * under that id.
		 */
		public synchronized Template getTemplate(String id) throws EntityNotFoundException {
			Template r = templates.get(id);
			if (r == null) {
				try {
					r = readTemplate(id);
					templates.put(id, r);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: " + id, e);
				}
			}
			return r;
		}

		public synchronized DesignStyle getDesignStylePhotobook(String id) throws EntityNotFoundException {
			DesignStyle r = stylesPB.get(id);
			if (r == null) {
				try {
					r = readStylePB(id);
					stylesPB.put(id, r);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: " + id, e);
				}
			}
			return r;
		}

		public synchronized DS_CalendarV1 getDesignStyleCalendar(String id) throws EntityNotFoundException {
			DS_CalendarV1 r = stylesCal.get(id);
			if (r == null) {
				try {
					r = readStyleCal(id);
					stylesCal.put(id, r);
				} catch (Exception e) {
					throw new EntityNotFoundException("entity with id not found: " + id, e);
				}
			}
			return r;
		}

		/**
		 * The stored path is rebuilt by dropping its first character and splitting on '/':
		 * "/cw/xtci_blobs_article/42" gives cw, xtci_blobs_article, 42. JDBC column labels are
		 * case-insensitive, so "xmlData" reads the xmldata column.
		 */
		private Article readArticle(int id) throws SQLException, IOException {
			Connection conn = pool.getConnection();
			try {

				PreparedStatement stmt = conn.prepareStatement("SELECT xmldata FROM xtci_blobs_article WHERE id=?");
				stmt.setInt(1, id);
				ResultSet rs = stmt.executeQuery();
				try {
					// A missing row fails here with a message naming the id; most other readers
					// call next() without checking, so a missing row surfaces when the column is
					// read.
					if (!rs.next()) {
						throw new SQLException("no result for id " + id + ": " + stmt);
					}
					String relPath = rs.getString("xmlData");
					Path path = Path.create(relPath.substring(1).split("/"));

					Result<Article, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), path, (in) -> {
						return Result.ok(ImplUtil.unmarshall(in, Article.class));
					});

					if (!res.isOk()) {
						throw new IOException(res.getErr().asException());
					}

					return res.get();
				} finally {
					rs.close();
				}

			} finally {
				conn.close();
			}
		}

		private Transfer readTransfer(int id) throws SQLException, IOException {
			Connection conn = pool.getConnection();
			try {
				PreparedStatement stmt = conn.prepareStatement("SELECT xmldata FROM xtci_blobs_transfer WHERE id=?");
				stmt.setInt(1, id);
				ResultSet rs = stmt.executeQuery();
				try {
					rs.next();

					String relPath = rs.getString("xmlData");
					Path path = Path.create(relPath.substring(1).split("/"));
					Result<Transfer, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), path, (in) -> {
						return Result.ok(ImplUtil.unmarshall(in, Transfer.class));
					});

					if (!res.isOk()) {
						throw new IOException(res.getErr().asException());
					}

					return res.get();
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		private Template readTemplate(String id) throws SQLException, IOException {

			Result<Template, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), Path.create("cw", "layouts", id), (in) -> {
				return Result.ok(ImplUtil.unmarshall(in, Template.class));
			});

			if (!res.isOk()) {
				throw new IOException(res.getErr().asException());
			}

			return res.get();

		}

		/**
		 * One query serves both style kinds; which class the XML is unmarshalled into depends on
		 * the caller.
		 */
		private PreparedStatement createReadStyle(Connection conn) throws SQLException {
			return conn.prepareStatement("SELECT xmldata FROM styles WHERE id=?");
		}

		private DesignStyle readStylePB(String id) throws SQLException, IOException {
			Connection conn = pool.getConnection();
			try {
				PreparedStatement stmt = createReadStyle(conn);
				stmt.setString(1, id);
				ResultSet rs = stmt.executeQuery();
				try {
					rs.next();
					String relPath = rs.getString("xmlData");
					Path path = Path.create(relPath.substring(1).split("/"));
					Result<DesignStyle, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), path, (in) -> {
						return Result.ok(ImplUtil.unmarshall(in, DesignStyle.class));
					});

					if (!res.isOk()) {
						throw new IOException(res.getErr().asException());
					}

					return res.get();
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		private DS_CalendarV1 readStyleCal(String id) throws SQLException, IOException {
			Connection conn = pool.getConnection();
			try {
				PreparedStatement stmt = createReadStyle(conn);
				stmt.setString(1, id);
				ResultSet rs = stmt.executeQuery();
				try {
					rs.next();
					String relPath = rs.getString("xmlData");
					Path path = Path.create(relPath.substring(1).split("/"));
					Result<DS_CalendarV1, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), path, (in) -> {
						return Result.ok(ImplUtil.unmarshall(in, DS_CalendarV1.class));
					});

					if (!res.isOk()) {
						throw new IOException(res.getErr().asException());
					}

					return res.get();
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		public synchronized AddOn getAddOn(int id) throws EntityNotFoundException {
			AddOn r = addons.get(id);
			if (r == null) {
				try {
					r = readAddon(id);
					addons.put(id, r);
				} catch (Exception e) {
					throw new EntityNotFoundException("not found " + id, e);
				}
			}
			return r;
		}

		private AddOn readAddon(int id) throws SQLException, IOException {
			Connection conn = pool.getConnection();
			try {
				PreparedStatement stmt = conn.prepareStatement("SELECT xmldata FROM xtci_blobs_addon WHERE id=?");
				stmt.setInt(1, id);
				ResultSet rs = stmt.executeQuery();
				try {
					rs.next();
					String relPath = rs.getString("xmlData");
					Path path = Path.create(relPath.substring(1).split("/"));
					Result<AddOn, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), path, (in) -> {
						return Result.ok(ImplUtil.unmarshall(in, AddOn.class));
					});

					if (!res.isOk()) {
						throw new IOException(res.getErr().asException());
					}

					return res.get();
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		/**
		 * Read once per cache instance, so later calls return the same object until the cache is
		 * replaced.
		 */
		public synchronized OrderingDetailsResponse getOrderingDetails() throws EntityNotFoundException {
			if (orderDetails == null) {
				try {
					orderDetails = readOrderdetails();
				} catch (Exception e) {
					throw new EntityNotFoundException(e);
				}
			}
			return orderDetails;
		}

		private OrderingDetailsResponse readOrderdetails() throws SQLException, IOException {
			Connection conn = pool.getConnection();
			try {
				PreparedStatement stmt = createBlobQuery(conn);
				stmt.setString(1, ID_ORDERDETAILS);
				ResultSet rs = stmt.executeQuery();
				try {
					rs.next();
					String relPath = rs.getString("xmlData");
					Path path = Path.create(relPath.substring(1).split("/"));
					Result<OrderingDetailsResponse, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), path, (in) -> {
						return Result.ok(ImplUtil.unmarshall(in, OrderingDetailsResponse.class));
					});

					if (!res.isOk()) {
						throw new IOException(res.getErr().asException());
					}

					return res.get();
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		/**
		 * The price list is read once per cache instance and shared by the payment and shipment
		 * fee lookups.
		 */
		public synchronized PricelistResponse getPricelist() throws EntityNotFoundException {
			if (pricelist == null) {
				try {
					pricelist = readPricelist();
				} catch (Exception e) {
					throw new EntityNotFoundException(e);
				}
			}
			return pricelist;
		}

		private PricelistResponse readPricelist() throws SQLException, IOException {
			Connection conn = pool.getConnection();
			try {
				PreparedStatement stmt = createBlobQuery(conn);
				stmt.setString(1, ID_PRICELIST);
				ResultSet rs = stmt.executeQuery();
				try {
					rs.next();
					String relPath = rs.getString("xmlData");
					Path path = Path.create(relPath.substring(1).split("/"));
					Result<PricelistResponse, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), path, (in) -> {
						return Result.ok(ImplUtil.unmarshall(in, PricelistResponse.class));
					});

					if (!res.isOk()) {
						throw new IOException(res.getErr().asException());
					}

					return res.get();
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		public synchronized XtciParameters getXtciParameters() throws EntityNotFoundException {
			if (parameters == null) {
				try {
					parameters = readXtciParameters();
				} catch (Exception e) {
					throw new EntityNotFoundException(e);
				}
			}
			return parameters;
		}

		private PreparedStatement createBlobQuery(Connection conn) throws SQLException {
			return conn.prepareStatement("SELECT xmldata FROM xtci_blobs_responses WHERE name=?");
		}

		/**
		 * Unlike the other response readers, a missing params row is reported with its own
		 * IOException before any path is built.
		 */
		private XtciParameters readXtciParameters() throws SQLException, IOException {
			Connection conn = pool.getConnection();
			try {
				PreparedStatement stmt = createBlobQuery(conn);
				stmt.setString(1, ID_PARAMS);
				ResultSet rs = stmt.executeQuery();
				try {
					if (rs.next()) {
						String relPath = rs.getString("xmlData");
						Path path = Path.create(relPath.substring(1).split("/"));
						Result<XtciParameters, DSErr> res = DS.read(vfsArticles.getDataSource("cw").get(), path, (in) -> {
							return Result.ok(ImplUtil.unmarshall(in, XtciParameters.class));
						});

						if (!res.isOk()) {
							throw new IOException(res.getErr().asException());
						}

						return res.get();
					}
					throw new IOException("no result available");
				} finally {
					rs.close();
				}
			} finally {
				conn.close();
			}
		}

		private void destroy() throws SQLException {
		}
	}

	/**
	 * Serializable record of the parameters used at update time: the annotated fields hold plain
	 * ids for the XML form, while each transient list holds the matching enum values, filled by
	 * the constructor or built lazily by its getter after unmarshalling.
	 */
	@Root(name = ID_PARAMS)
	public static class XtciParameters {
		@Attribute
		private boolean pricesIncludesVAT;
		@Attribute
		private double VATShare;
		@Attribute
		private int keyaccount;
		@ElementList(entry = "discountType")
		private List<InnerElementString> discountTypes;
		private transient List<DiscountType> tdiscountTypes;
		@ElementList(entry = "transferModel")
		private List<InnerElementInt> transferModels;
		private transient List<TransferModel> ttransferModels;
		@ElementList(entry = "shippingGroup")
		private List<InnerElementInt> shippingGroups;
		private transient List<ShippingGroup> tshippingGroups;
		@ElementList(entry = "deliveryType")
		private List<InnerElementInt> deliveryTypes;
		private transient List<DeliveryType> tdeliveryTypes;
		@Attribute
		private int inputSource;
		@ElementList(entry = "deactivatedArticles")
		private List<InnerElementString> deactivatedArticles;
		private transient List<String> tdeactivatedArticles;


		/**
		 * Keeps the given lists as the typed views and converts each value to its id wrapper for
		 * serialization; every list must be non-null because each is iterated.
		 */
		public XtciParameters(boolean pricesIncludesVAT, double VATShare, int keyaccount, List<DiscountType>
				discountTypes, List<TransferModel> transferModels, List<ShippingGroup> shippingGroups, List<DeliveryType>
				                      deliveryTypes, InputSource inputSource, List<String> deactivatedArticles) {
			this.pricesIncludesVAT = pricesIncludesVAT;
			this.VATShare = VATShare;
			this.keyaccount = keyaccount;
			this.tdiscountTypes = discountTypes;
			this.ttransferModels = transferModels;
			this.tshippingGroups = shippingGroups;
			this.tdeliveryTypes = deliveryTypes;
			this.inputSource = inputSource.getId();
			this.tdeactivatedArticles = deactivatedArticles;

			this.discountTypes = new ArrayList<InnerElementString>();
			for (DiscountType discountType : discountTypes) {
				this.discountTypes.add(new InnerElementString(discountType.getId()));
			}
			this.transferModels = new ArrayList<InnerElementInt>();
			for (TransferModel transferModel : transferModels) {
				this.transferModels.add(new InnerElementInt(transferModel.getId()));
			}
			this.shippingGroups = new ArrayList<InnerElementInt>();
			for (ShippingGroup shippingGroup : shippingGroups) {
				this.shippingGroups.add(new InnerElementInt(shippingGroup.getId()));
			}
			this.deliveryTypes = new ArrayList<InnerElementInt>();
			for (DeliveryType deliveryType : deliveryTypes) {
				this.deliveryTypes.add(new InnerElementInt(deliveryType.getId()));
			}
			this.deactivatedArticles = new ArrayList<InnerElementString>();
			for (String deactivatedArticle : deactivatedArticles) {
				this.deactivatedArticles.add(new InnerElementString(deactivatedArticle));
			}
		}


		/**
		 * for reflection
		 */
		public XtciParameters() {
		}

		public boolean isPricesIncludesVAT() {
			return pricesIncludesVAT;
		}

		public double getVATShare() {
			return VATShare;
		}

		/**
		 * The input source is stored as its id and converted back on every call.
		 */
		public InputSource getInputSource() {
			return InputSource.fromId(inputSource);
		}

		public List<DiscountType> getDiscountTypes() {
			// After unmarshalling only the id lists are set, so the enum view is built on the
			// first call and reused afterwards.
			if (tdiscountTypes == null) {
				tdiscountTypes = new ArrayList<DiscountType>();
				for (InnerElementString ies : discountTypes) {
					tdiscountTypes.add(DiscountType.fromId(ies.getValue()));
				}
			}
			return tdiscountTypes;
		}

		public List<TransferModel> getTransferModels() {
			if (ttransferModels == null) {
				ttransferModels = new ArrayList<TransferModel>();
				for (InnerElementInt iei : transferModels) {
					ttransferModels.add(TransferModel.fromId(iei.getValue()));
				}
			}
			return ttransferModels;
		}

		public List<ShippingGroup> getShippingGroups() {
			if (tshippingGroups == null) {
				tshippingGroups = new ArrayList<ShippingGroup>();
				for (InnerElementInt iei : shippingGroups) {
					tshippingGroups.add(ShippingGroup.fromId(iei.getValue()));
				}
			}
			return tshippingGroups;
		}

		public List<DeliveryType> getDeliveryTypes() {
			if (tdeliveryTypes == null) {
				tdeliveryTypes = new ArrayList<DeliveryType>();
				for (InnerElementInt iei : deliveryTypes) {
					tdeliveryTypes.add(DeliveryType.fromId(iei.getValue()));
				}
			}
			return tdeliveryTypes;
		}

		public List<String> getDeactivatedArticles() {
			if (tdeactivatedArticles == null) {
				tdeactivatedArticles = new ArrayList<String>();
				for (InnerElementString ies : deactivatedArticles) {
					tdeactivatedArticles.add(ies.getValue());
				}
			}
			return tdeactivatedArticles;
		}

		public int getKeyaccount() {
			return keyaccount;
		}
	}


	/**
	 * Loads and provides the layouts specified by the given names; null refers to all.
	 *
	 * @return the loaded layouts or null if nothing could be loaded
	 */
	@Override
	public LayoutFilterRef loadLayoutFilters(final String... optLayoutNames) {
		// Synchronized on the registry so concurrent loads do not interleave. The layouts returned
		// by loadLayouts are wrapped in a delegate that takes its own reference, after which the
		// original is released, so the caller holds exactly one reference and must release it
		// through getLayouts(ref).release().
		synchronized (mLoadedLayouts) {
			// A null array, as passed by the no-argument overload, becomes one null name, which
			// stands for all layouts.
			final String[] layoutNames = optLayoutNames == null ? new String[]{null} : optLayoutNames;
			LayoutRefs.ILayouts createdMeta = mLoadedLayouts.loadLayouts(layoutNames);
			if (createdMeta == null) {
				return null;
			}
			LayoutRefs.LayoutsDelegate proxy = new LayoutRefs.LayoutsDelegate(createdMeta);
			proxy.addRef();
			createdMeta.release();
			return proxy;
		}
	}

	/**
	 * Loads all layouts.
	 *
	 * @return the loaded layouts or null if nothing could be loaded
	 */
	@Override
	public LayoutFilterRef loadLayoutFilters() {
		return loadLayoutFilters((String[]) null);
	}

	@Override
	public void setLayouts(String name, LayoutRefs.ILayouts layouts) {
		// Registers the layouts under the given name in the shared registry that loadLayoutFilters
		// loads from.
		mLoadedLayouts.setLayouts(name, layouts);
	}

	LayoutRefs.ILayouts getLayouts(LayoutFilterRef ref) {
		// Only references that are ILayouts are accepted; null fails the instanceof test as well
		// and is rejected with IllegalArgumentException.
		if (ref instanceof LayoutRefs.ILayouts) {
			return (LayoutRefs.ILayouts) ref;
		} else {
			throw new IllegalArgumentException("given LayoutFilterRef not created by this implementation");

		}
	}

}
