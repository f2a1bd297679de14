/*
 * Book project type. It loads the book model from the XML file project.ppm, lists the migrations
 * for older projects, and creates books either empty or from a photo selection. initEmpty builds a
 * document with BookEditor, writes the title, sets the model and saves it together with the
 * project name and articles. autoGenerateProduct runs initEmpty and reopens the saved model. It
 * then lets BookAssistent build the cover, clusters and layout before writing the title and saving
 * again. Progress moves through the bands 0–0.2, 0.2–0.4, 0.4–0.6 and 0.6–1.0.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.book.migration.Migrate_1_2;
import de.brilaro.cewe.book.migration.Migrate_2_3_Fix18Pages;
import de.brilaro.cewe.book.migration.Migrate_3_4_spineLogoNotMovable;
import de.brilaro.cewe.book.migration.Migrate_4_5_backgroundNotExpectedSize;
import de.brilaro.cewe.book.migration.Migrate_5_6_DisableAutoRotForSpine;
import de.brilaro.cewe.book.migration.Migrate_AddEditorHintRestriction;
import de.brilaro.cewe.book.migration.Migrate_AddSpawnPlanesSettingKeepOut;
import de.brilaro.cewe.book.migration.Migrate_Photobook_Barcode_Change;
import de.brilaro.cewe.book.migration.Migrate_SubstituteDesignStyles;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.html.BlockElement;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class CWProjectBook extends CWProjectPPM<ProjectDocumentBook> {

	/**
	 * Kind id returned by getProjectModelKind, which subclasses override with their own value.
	 */
	public static final String ID           = "cwbook";
	public static final String PROJECT_NAME = "project.ppm";

	/**
	 * Any read, XML or unmarshalling failure ends as an empty Optional. Errors inside the reader
	 * become a DSErr and are rethrown below, then caught by the outer handler.
	 */
	@Override
	protected Optional<ProjectDocumentBook> parseModel(DataSourceTransaction tx) {
		try {
			Result<ProjectDocumentBook, DSErr> result = DS.read(tx, Path.create(PROJECT_NAME), (final InputStream inputStream) -> {
				try {
					final Document document = XMLHelper.load(inputStream);

					return Result.ok(new XMLUnmarshaller().unmarshal(document.getDocumentElement(),
							ProjectDocumentBook.class));
				} catch (Throwable t) {
					return Result.err(DSErr.auto(t));
				}
			});

			if (result.isOk()) {
				return Optional.some(result.get());
			}
			// This throw is caught by the enclosing catch, so error details never leave the
			// method.
			throw result.getErr().asException();
		} catch (Throwable t) {
			return Optional.none();
		}
	}


	@Override
	protected List<Migration> getProjectMigrations() {
		// Entries built with an explicit number are versioned 1 to 5. The others are keyed by a
		// timestamp passed as year, month, day, hour and minute.
		List<Migration> migrations = new ArrayList<>();


		migrations.add(Migration.createFromExplicitVersion(new BookLegacyImporter(this), 1, "mcf -> ppm"));
		migrations.add(Migration.create(new Migrate_SubstituteDesignStyles(), 2017, 9, 11, 11, 43,
                "Substitutes old design-styles with new ones"));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_1_2(getCWResources()), 2,
				"Issue with the bleedmargins, which caused the right pages to get rendered wrong. Fix it. (CFWA-1370)."));

		migrations.add(Migration.createFromExplicitVersion(new Migrate_2_3_Fix18Pages(getCWResources()), 3, "Our HPS generated book-templates had an ALB_28 with 18 Pages, which is absolutely invalid. Remove them."));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_3_4_spineLogoNotMovable(getCWResources()), 4, "The spine logo has been set to not movable."));
		migrations.add(Migration.createFromExplicitVersion(new Migrate_4_5_backgroundNotExpectedSize(getCWResources()), 5, "Fix for background: expected that width is 4246.0 but area is 4260.0"));
		migrations.add(Migration.create(new Migrate_5_6_DisableAutoRotForSpine(), 2015, 6, 5, 12, 46, "Disable the auto rotation."));
		// Same migration class as the entry above, registered again as a separate migration under
		// a later timestamp.
		migrations.add(Migration.create(new Migrate_5_6_DisableAutoRotForSpine(), 2015, 6, 11, 12, 46, "Disable the auto rotation again, coz forget to do it for creation of new books."));
		migrations.add(Migration.create(new Migrate_AddSpawnPlanesSettingKeepOut(), 2015, 8, 12, 16, 45, "Adding spawn planes on first and last page."));
		migrations.add(Migration.create(new Migrate_AddEditorHintRestriction(), 2016, 5, 24, 14, 24, "Adding Editor_Hint Restriction to first and last page" ));
		migrations.add(Migration.create(new Migrate_Photobook_Barcode_Change(getCWResources(), this), 2017, 7, 25, 17, 59, "Set matrix for new barcode"));

		return migrations;
	}


	@Override
	public <E> Optional<E> getAbstraction(Class<E> clazz) {
		// Requests for either the interface or the concrete generator get a new instance on each
		// call. Any other type gets none.
		if (clazz.equals(OrderTxTModelGenerator.class) || clazz.equals(BookOrderTxtModelGenerator.class)) {
			return Optional.some((E) new BookOrderTxtModelGenerator(getCWResources(), this));
		}

		return Optional.none();
	}

	@Override
	public List<Integer> getArticleIds() {
		// Single-element list holding the model's article id, so a model must already be loaded.
		return Collections.asList(getModel().get().getArticleIdAsInt());
	}


	@Override
	public Class<ProjectDocumentBook> getProjectModelType() {
		return ProjectDocumentBook.class;
	}

	/**
	 * Wraps each article id in its decimal string form for the project index.
	 */
	private DTArticles getDTArticles() {
		List<Integer> articleIds = getArticleIds();
		String[] articles = new String[articleIds.size()];
		for (int i = 0; i < articleIds.size(); i++) {
			articles[i] = "" + articleIds.get(i);
		}

		DTArticles.CWArticles cwArticles = DTArticles.CWArticles.create(articles);
		return new DTArticles(cwArticles);
	}

	/**
	 * Uses the same title for the project and the book.
	 */
	public void initEmpty(int articleId, String title, int pageCount) throws Exception {
		initEmpty(articleId, title, title, pageCount);
	}

	public void initEmpty(int articleId, String projectTitle, String bookTitle, int pageCount) throws Exception {
		// Starts without a design style.
		initEmpty(articleId, projectTitle, bookTitle, pageCount, null);
	}

	public void initEmpty(int articleId, String projectTitle, String bookTitle, int pageCount, DesignStyleV2 designStyle) throws Exception {
		// Starts without a progress callback.
		initEmpty(articleId, projectTitle, bookTitle, pageCount, designStyle, null);
	}

	/**
	 * Every failure is rethrown wrapped in a plain Exception. A failed save is therefore wrapped
	 * twice.
	 */
	public void initEmpty(int articleId, String projectTitle, String bookTitle, int pageCount, DesignStyleV2 designStyle,
						  @Nullable ProgressCallback<Float> callback) throws Exception {
		BookEditor bookEditor;
		try {
			bookEditor = BookEditor.create(getCWResources(), articleId, pageCount, designStyle, this, callback);

			insertTitle(bookEditor, bookTitle);

			// Sets the title and body text shown on pages that cannot be edited.
			bookEditor.setTextNonEditablePageDisclaimer("Leere Seite", "Diese Seite kann nicht bearbeitet werden");

			setModel(bookEditor.getDocument());

			// Saved as Auto. The transaction writes the project name and, only if that succeeds,
			// the article index.
			Result<None, DSErr> saveResult = save(CWProject.SafeKind.Auto, (tx) -> {
				return Scrapers.writeProjectName(tx, projectTitle).ifOk(none -> CWProjectIndex.writeProjectArticles(tx, getDTArticles()));
			});

			if (!saveResult.isOk()) {
				throw new Exception(saveResult.getErr().asException());
			}
		} catch (final Throwable t) {
			//FIXME we should not catch a throwable and wrap it blank into an Exception, we should define our own exception
			throw new Exception(t);
		}
	}

	public void initEmpty(int articleId, String projectTitle, int pageCount, DesignStyleV2 designStyle) throws Exception {
		initEmpty(articleId, projectTitle, projectTitle, pageCount, designStyle);
	}

	/**
	 * A null or empty imageList throws before anything is created. Apart from the null check,
	 * callback may be null, since each progress call is guarded.
	 */
	public void autoGenerateProduct(ArticleCategory articleCategory, int articleId, String projectTitle, String bookTitle, int pageCount, DesignStyleV2 designStyle, List<Id> imageList, int max, int min, ProgressCallback<Float> callback, List<WizardImageItem> items, TreeMap<String, BookAssistent.PhotoEntry> collectionInfos) throws Exception {
		if (callback != null) {
			callback.notifyProgress(0.0f);
		}

		if (imageList == null || imageList.size() < 1) {
			throw new RuntimeException("No Images in Proposal");
		}

		// The book starts with projectTitle as its title. The real bookTitle is written by the
		// later insertTitle call, after layout.
		initEmpty(articleId, projectTitle, projectTitle, pageCount, designStyle, ComposedProgress.interval(callback, 0.0f, 0.2f));
		LoggerFactory.getLogger(getClass()).info("initEmpty done!");
		if (callback != null) {
			callback.notifyProgress(0.2f);
		}

		// Reopens the model that initEmpty just saved, with the editor bound to this project.
		BookEditor bookEditor = BookEditor.edit(getCWResources(), getModel().get(), this);

		BookAssistent bookAssistent = BookAssistent.create(getCWResources(), bookEditor, getModel().get(), getDSPool());
		bookAssistent.createCover(imageList, this);

		LoggerFactory.getLogger(getClass()).info("createCover done!");

		if (callback != null) {
			callback.notifyProgress(0.4f);
		}


		// Only the size of the reduced list is used, as a parameter for layoutClusters.
		List<Id> copiedImageList = BookAssistent.utilReducePhotos(imageList, min, max);
		List<ClusterInfo> clusterList = bookAssistent.computeClusters(max, min, items);
		LoggerFactory.getLogger(getClass()).info("clustering done!");

		if (callback != null) {
			callback.notifyProgress(0.6f);
		}


		bookAssistent.layoutClusters(articleCategory, this, clusterList, copiedImageList.size(), max, min, designStyle,
				ComposedProgress.interval(callback, 0.6f, 1.0f), collectionInfos);
		LoggerFactory.getLogger(getClass()).info("layouting done!");

		insertTitle(bookEditor, bookTitle);

		setModel(bookEditor.getDocument());

		// Saved as Maintenance, unlike initEmpty's Auto. Name and articles are not written again.
		Result<None, DSErr> saveResult = save(CWProject.SafeKind.Maintenance);

		if (!saveResult.isOk()) {
			throw new Exception(saveResult.getErr().asException());
		}
	}

	public void autoGenerateProduct(ArticleCategory articleCategory, int articleId, String projectTitle, int pageCount, DesignStyleV2 designStyle, List<Id> imageList, int max, int min, ProgressCallback<Float> callback, List<WizardImageItem> items, TreeMap<String, BookAssistent.PhotoEntry> collectionInfos) throws Exception {
		// Uses projectTitle as the book title too.
		autoGenerateProduct(articleCategory, articleId, projectTitle, projectTitle,
				pageCount, designStyle, imageList, max, min, callback, items, collectionInfos);
	}

	/**
	 * Writes the spine first, in Arial normal upright aligned left, and then the cover. An
	 * interruption restores the thread's flag and returns normally. If it happens on the spine
	 * step, the cover text is not set.
	 */
	private void insertTitle(BookEditor bookEditor, String bookTitle) {
		try {
			bookEditor.setTextOnSpine(bookTitle,
					SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT), BlockElement.InlineElementLayouter.Mode.LEFT);
			bookEditor.setTextOnCover(bookTitle);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();

		}
	}

	@Override
	public XTCIConverter createXTCIConverter() {
		return new OrderTxTConverter();
	}

	@Override
	public XTCIProducer createXTCIProducer() {
		return new OrderTxTProducer();
	}

	/**
	 * Throws on a null or empty image list after reporting 0 progress. The items themselves come
	 * from BookAssistent.getWizardItems.
	 */
	public List<WizardImageItem> getWizardItems(int articleId, String projectTitle, int pageCount, DesignStyleV2 designStyle,
												DataSourcePool dsPool, List<Id> imageList, int max, int min,
												ProgressCallback<Float> callback,
												TreeMap<String, BookAssistent.PhotoEntry> collectionInfos)
			throws Exception {
		if (callback != null) {
			callback.notifyProgress(0.0f);
		}

		if (imageList == null || imageList.size() < 1) {
			throw new RuntimeException("No Images in Proposal");
		}

		return BookAssistent.getWizardItems(dsPool, imageList, collectionInfos, callback);
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		// No postprocessor is supplied, so callers receive null.
		return null;
	}

	@Override
	public String getProjectModelKind() {
		return ID;
	}
}
