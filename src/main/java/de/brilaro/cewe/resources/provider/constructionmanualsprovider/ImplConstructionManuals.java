/*
 * Loads per-article construction manuals by looking up a path in the production_definitions table,
 * reading the XML at that path from the "cw" data source of a pool, and unmarshalling it into the
 * requested type. Results are kept per article id: typed manuals go in one map and the
 * density-only view in another. Both lookup methods are synchronized on the instance because they
 * share one prepared statement and two plain HashMaps. The density getters turn the density view
 * into Scalar values. Photobook manuals also have their page step brought in line with the article
 * on each call.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.ConstructionManualJustDensity;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard.ConstructionManualDirectPostcard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.mobilecase.ConstructionManualMobileCase;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative.ConstructionManualPrintCreative;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.graphics.Density;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;

public class ImplConstructionManuals implements ConstructionManualsProvider {

	private final XMLUnmarshaller unmarshaller;
	/**
	 * Keyed only by article id, so the stored object has whatever type the first successful
	 * getGeneric call for that id asked for.
	 */
	private final Map<Integer, Object> cache;
	private final CWResourcesFactory resources;
	/**
	 * A single statement serves both lookup methods, and each call rebinds its parameter. Both
	 * methods must therefore keep synchronizing on this instance, or one call could run with the
	 * other's article id.
	 */
	private final PreparedStatement query;
	private final DataSourcePool vfsArticles;
	/**
	 * Held apart from cache so that the density view and a typed manual for the same article id do
	 * not overwrite each other.
	 */
	private final Map<Integer, ConstructionManualJustDensity> cache2;

	public ImplConstructionManuals(CWResourcesFactory res, Connection connection, DataSourcePool vfs) throws SQLException {
		cache = new HashMap<>();
		cache2 = new HashMap<>();
		unmarshaller = new XMLUnmarshaller();
		resources = res;
		// The statement is prepared once here, so the connection must stay open for as long as
		// this provider is used.
		query = connection.prepareStatement("SELECT * FROM production_definitions WHERE articleId=?");
		vfsArticles = vfs;
	}

	@Override
	public ConstructionManualDirectPostcard getConstructionManualDirectPostcard(final int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualDirectPostcard.class);
	}

	/**
	 * Returns the cached object if there is one; otherwise it reads the row's xmlData path, loads
	 * that XML from the "cw" data source and unmarshals it as type. Only successes are cached, so
	 * an id that failed is queried again on the next call.
	 */
	private synchronized <E> E getGeneric(final int articleId, final Class<E> type) throws EntityNotFoundException {
		Object cached = cache.get(articleId);
		if (cached != null) {
			// Unchecked cast: the cached object is handed back as whatever E this caller asked
			// for.
			return (E) cached;
		} else {
			try {
				query.setInt(1, articleId);
				ResultSet resultSet = query.executeQuery();
				try {
					if (resultSet.next()) {
						// The column is used as a slash-separated path into the data source, not
						// parsed as XML itself.
						String def = resultSet.getString("xmlData");
						// remove leading /
						def = def.substring(1);
						Path path = Path.create(def.split("/"));
						DataSource dataSource = vfsArticles.getDataSource("cw").get();
						// Load and unmarshal exceptions become a DSErr inside the Result, so they
						// come back as a value rather than escaping DS.read.
						Result<E, DSErr> result = DS.read(dataSource, path, sd -> {
							try {
								Document doc = XMLHelper.load(sd);
								return Result.ok(unmarshaller.unmarshal(doc.getDocumentElement(), type));
							} catch (Exception e) {
								return Result.err(DSErr.auto(e));
							}
						});

						if (result.isOk()) {
							E e = result.get();
							cache.put(articleId, e);
							return e;
						} else {

							// This throw and the one below are caught by the outer catch and
							// wrapped once more.
							throw new EntityNotFoundException(result.getErr().asException());
						}
					} else {
						throw new EntityNotFoundException("entity " + articleId);
					}
				} finally {
					// Runs before the outer catch, so the result set is closed on success and on
					// every throw above.
					resultSet.close();
				}
			} catch (Exception e) {
				// Also catches the EntityNotFoundExceptions thrown above, so callers always get
				// one with the message "entity <id>" whose cause is the underlying failure.
				throw new EntityNotFoundException("entity " + articleId, e);
			}

		}
	}

	/**
	 * Same steps as getGeneric, but fixed to the density view and stored in cache2.
	 */
	private synchronized ConstructionManualJustDensity getConstructionManualJustDensity(final int articleId) throws EntityNotFoundException {
		ConstructionManualJustDensity cached = cache2.get(articleId);
		if (cached != null) {
			return cached;
		} else {
			try {
				query.setInt(1, articleId);
				ResultSet resultSet = query.executeQuery();
				try {
					if (resultSet.next()) {
						String def = resultSet.getString("xmlData");
						// remove leading /
						def = def.substring(1);
						Path path = Path.create(def.split("/"));
						DataSource dataSource = vfsArticles.getDataSource("cw").get();
						Result<ConstructionManualJustDensity, DSErr> result = DS.read(dataSource, path, sd -> {
							try {
								Document doc = XMLHelper.load(sd);
								return Result.ok(unmarshaller.unmarshal(doc.getDocumentElement(), ConstructionManualJustDensity.class));
							} catch (Exception e) {
								return Result.err(DSErr.auto(e));
							}
						});

						if (result.isOk()) {
							ConstructionManualJustDensity e = result.get();
							cache2.put(articleId, e);
							return e;
						} else {

							throw new EntityNotFoundException(result.getErr().asException());
						}
					} else {
						throw new EntityNotFoundException("entity " + articleId);
					}
				} finally {
					resultSet.close();
				}
			} catch (Exception e) {
				throw new EntityNotFoundException("entity " + articleId, e);
			}

		}
	}

	@Override
	public ConstructionManualPrint getConstructionManualPrint(final int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualPrint.class);
	}

	@Deprecated
	@Override
	public Density getProductionResolution(final int articleId) throws EntityNotFoundException {
		return getConstructionManualJustDensity(articleId).getProductionDensity();
	}

	@Override
	public Scalar<Scalar.UnitDensity> getProductionDensity(final int articleId) throws EntityNotFoundException {
		// Production density is carried over in dots per millimetre, while the yellow and green
		// getters below use dots per inch.
		return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getProductionDensity().getAs(Density.UnitDensity.DotsPerMillimeter), Scalar.UnitDensity.DotsPerMillimeter);
	}

	@Override
	public Scalar<Scalar.UnitDensity> getYellowDensity(final int articleId) throws EntityNotFoundException {
		return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getYellowAboveDensity().getAs(Density.UnitDensity.DotsPerInch), Scalar.UnitDensity.DotsPerInch);
	}

	@Override
	public Scalar<Scalar.UnitDensity> getGreenDensity(final int articleId) throws EntityNotFoundException {
		return Scalar.UnitDensity.density(getConstructionManualJustDensity(articleId).getGreenDensity().getAs(Density.UnitDensity.DotsPerInch), Scalar.UnitDensity.DotsPerInch);
	}

	@Override
	public ConstructionManualCalendar getConstructionManualCalendar(final int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualCalendar.class);
	}

	@Override
	public ConstructionManualPhotobook getConstructionManualPhotobook(final int articleId) throws EntityNotFoundException {
		// res is the cached instance that every caller shares, so setPageStep changes state that
		// all of them see. Locking on it keeps concurrent calls from checking and adjusting it at
		// the same time.
		ConstructionManualPhotobook res = getGeneric(articleId, ConstructionManualPhotobook.class);
		try {
			Article article = resources.getArticleProvider().getArticleById(articleId);
			synchronized (res) {
				// only set page step if not yet adjusted or if it has changed
				if (!res.isSpineAdjusted() || article.getPageStep() != res.getProduction().getPages().getStepsSinglePages()) {
					res.setPageStep(article);
				}
			}

		} catch (EntityNotFoundException e) {
			// A missing article is not an error here: the manual is returned with the page step it
			// already holds.
			Log.w(getClass(), String.format("No xtci-blob found for %s - using default page-step and spine-widths", "" + articleId));
		}

		return res;
	}

	@Override
	public ConstructionManualMobileCase getConstructionManualMobileCase(final int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualMobileCase.class);
	}

	@Override
	public ConstructionManualPoster getConstructionManualPoster(final int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualPoster.class);
	}

	@Override
	public ConstructionManualAdventCalendar getConstructionManualAdventCalendar(int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualAdventCalendar.class);
	}

	@Override
	public ConstructionManualPrintCreative getConstructionManualsPrintCreative(int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualPrintCreative.class);
	}

	@Override
	public ConstructionManualPhotoscreen getConstructionManualsPhotoscreen(int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualPhotoscreen.class);
	}

	@Override
	public ConstructionManualCard getConstructionManualCard(int articleId) throws EntityNotFoundException {
		return getGeneric(articleId, ConstructionManualCard.class);
	}
}
