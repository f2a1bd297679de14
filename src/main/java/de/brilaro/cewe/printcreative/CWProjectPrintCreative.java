/*
 * Handles creative print projects on the data-source layer. The model is read from `project.ppm`
 * inside a transaction and unmarshalled into a `ProjectDocumentCreativePrint`. The class also
 * supplies the project's single migration, the order text converter and producer, and the order
 * model generator abstraction. `initEmpty` builds a fresh document and saves it together with the
 * project name and article index in one save. `scrub` cleans the loaded model and runs page, image
 * and matrix checks on it.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTMultipleModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.printcreative.migration.PP_RemoveContradictoryBackgrounds;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.CWProjectScrubResult;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class CWProjectPrintCreative extends CWProjectPPM<ProjectDocumentCreativePrint> {

	private static final boolean DEBUG                = true;
	public static final String   ID                   = "cwprintcreative";


	/**
	 * A read or parse failure in `parseProject` becomes an empty optional here, so callers see "no
	 * model" and never get the exception.
	 */
	@Override
	protected Optional<ProjectDocumentCreativePrint> parseModel(DataSourceTransaction transaction) {
		try {
			return Optional.some(parseProject(transaction));
		} catch (IOException e) {
			return Optional.none();
		}
	}

	/**
	 * A new one-element list is built on each call, holding only the migration that removes
	 * contradictory backgrounds.
	 */
	@Override
	protected List<Migration> getProjectMigrations() {
		List<Migration> migrations = new ArrayList<>(1);


		migrations.add(Migration.create(new PP_RemoveContradictoryBackgrounds(), 2015, 02, 16, 17, 1,
				"Some customers got multiple backgrounds, remove all but the latest"));

		return migrations;
	}

	/**
	 * Any of the three class tokens yields a new generator bound to this project, created on each
	 * call. Every other class yields none.
	 */
	@Override
	public <E> Optional<E> getAbstraction(Class<E> cls) {
		if (cls.equals(OrderTxTMultipleModelGenerator.class) ||
				cls.equals(PrintCreativeOrderModel.class) ||
				cls.equals(PrintCreativeOrderTxTModelGenerator.class)) {
			return Optional.some((E) new PrintCreativeOrderTxTModelGenerator(getCWResources(), this));
		}

		return Optional.none();
	}

	/**
	 * Reads the article id from the loaded model, so a model must already be set. The result
	 * always holds exactly one id.
	 */
	@Override
	public List<Integer> getArticleIds() {
		return Collections.asList(new Integer[]{getModel().get().getArticleIdAsInt()});
	}


	@Override
	public Class<ProjectDocumentCreativePrint> getProjectModelType() {
		return ProjectDocumentCreativePrint.class;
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
	 * The order matters: `setModel` must come before `getArticleIds`, because the ids are read
	 * from the model. Each id is turned into text, so 1234 becomes "1234", before the article
	 * index is built. The extra save action writes the project name first and returns at once if
	 * that fails, so the article index is then not written. An error result, like any other
	 * throwable here, reaches the caller wrapped in a plain `Exception`.
	 */
	public void initEmpty(final String title) throws Exception {
		try {
			final ProjectDocumentCreativePrint doc = PrintCreativeEditor.create(getCWResources()).getDocument();
			setModel(doc);

			final List<Integer> ids = getArticleIds();
			String[] articleIds = new String[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				articleIds[i] = "" + ids.get(i);
			}

			final DTArticles.CWArticles articles = DTArticles.CWArticles.create(articleIds);
			final DTArticles ar = new DTArticles(articles);
			final Result<None, DSErr> res = save(CWProject.SafeKind.Auto, new CWProject.AdditionalSafeAction() {
				@Override
				public Result<None, DSErr> apply(DataSourceTransaction tx) {
					Result<None, DSErr> res = Scrapers.writeProjectName(tx, title);
					if (!res.isOk()) {
						return res;
					}

					return CWProjectIndex.writeProjectArticles(tx, ar);
				}
			});

			if (!res.isOk()) {
				throw res.getErr().asException();
			}
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}


	/**
	 * Reports progress 0, 0.25, 0.5, 0.75 and 1 around four stages. The first stage changes the
	 * document itself by removing invisible areas. If any stage throws, the failure is logged and
	 * a critical broken-project result is appended to whatever results were already gathered. In
	 * that case progress stays at the last reported value.
	 */
	public List<CWProjectScrubResult<CWPrjCheckResult>> scrub(boolean checkAll, @Nullable ProgressCallback<Float> pc) {
		if (pc != null) {
			pc.notifyProgress(0f);
		}

		List<CWProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();
		// Both flags are fixed to true. The same flag is passed for both scene-related arguments
		// of `checkPages`.
		final boolean checkConstructionManualsAndScenes = true;
		final boolean advancedPageChecks = true;


		ProjectDocumentCreativePrint document = getModel().get();


		try {
			UtilCheck.removeAllAreasNotVisible(document);
			if (pc != null) {
				pc.notifyProgress(0.25f);
			}

			results.addAll(UtilCheck.checkPages(document, advancedPageChecks, checkConstructionManualsAndScenes,
					checkConstructionManualsAndScenes));
			if (pc != null) {
				pc.notifyProgress(0.5f);
			}

			results.addAll(UtilCheck.checkImages(getDSPool(), document, getCWResources().getConstructionManualsProvider()));
			if (pc != null) {
				pc.notifyProgress(0.75f);
			}
			results.addAll(UtilCheck.checkImageMatrices(this));
			if (pc != null) {
				pc.notifyProgress(1f);
			}
		} catch (Throwable e) {
			LoggerFactory.getLogger(getClass()).warn("scrub failed", e);
			results.add(new CWProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT)));
		}

		return results;
	}

	/**
	 * Any throwable from XML loading, unmarshalling or `scanDocument` is turned into a `DSErr`
	 * inside the read callback. `scanDocument` runs only after unmarshalling succeeds. An error
	 * result, whether from the read or from parsing, is rethrown as an `IOException`.
	 */
	private ProjectDocumentCreativePrint parseProject(DataSourceTransaction tx) throws IOException {
		final Result<ProjectDocumentCreativePrint, DSErr> res = DS.read(tx, Path.create("project.ppm"), new ExceptionalFunction<Result<ProjectDocumentCreativePrint, DSErr>, InputStream, IOException>() {
			@Override
			public Result<ProjectDocumentCreativePrint, DSErr> apply(InputStream t) throws IOException {
				try {
					Document d = XMLHelper.load(t);
					XMLUnmarshaller um = new XMLUnmarshaller();
					ProjectDocumentCreativePrint project = um.unmarshal(d.getDocumentElement(),
							ProjectDocumentCreativePrint.class);
					project.scanDocument();
					return Result.ok(project);
				} catch (Throwable e) {
					return Result.err(DSErr.auto(e));
				}
			}
		});

		if (res.isOk()) {
			return res.get();
		}

		throw new IOException(res.getErr().asException());
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		return null;
	}

	/**
	 * The model kind is the same string as `PrintCreativeXTCIProjectManager.ID`.
	 */
	@Override
	public String getProjectModelKind() {
		return ID;
	}
}
