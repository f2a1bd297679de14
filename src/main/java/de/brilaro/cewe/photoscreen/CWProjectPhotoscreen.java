/*
 * A photoscreen project that loads its model by XML-unmarshalling "project.ppm" and supplies the
 * order-txt converter, producer and model generator for ordering. The scrub step trims the model
 * and runs a fixed sequence of checks, while initEmpty builds a fresh document through
 * PhotoscreenEditor and saves the project name and article index. Most members read the model
 * through getModel().get(), so a model must be loaded or initialised before they are called.
 */
package de.brilaro.cewe.photoscreen;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.CWProjectScrubResult;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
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
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class CWProjectPhotoscreen extends CWProjectPPM<ProjectDocumentPhotoscreen> {

	private static final boolean DEBUG = true;
	public static final String ID = "cwphotoscreen";

	/**
	 * Read or parse failures reach here as IOException; they are printed, and the result is then
	 * none instead of a thrown error.
	 */
	@Override
	protected Optional<ProjectDocumentPhotoscreen> parseModel(DataSourceTransaction trans) {
		try {
			return Optional.some(parseProject(trans, Path.create("project.ppm")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Optional.none();
	}

	@Override
	public XTCIConverter createXTCIConverter() {
		return new OrderTxTConverter();
	}

	@Override
	public XTCIProducer createXTCIProducer() {
		return new OrderTxTProducer();
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		return new ArrayList<>();
	}

	/**
	 * All three requested types are served by a new generator instance on each call; any other
	 * class gives none.
	 */
	@Override
	public <E> Optional<E> getAbstraction(Class<E> abstraction) {
		if (abstraction.equals(PhotoscreenOrderModel.class) ||
				abstraction.equals(OrderTxTModelGenerator.class) ||
				abstraction.equals(PhotoscreenOrderTxTModelGenerator.class)) {
			return Optional.some((E) new PhotoscreenOrderTxTModelGenerator(getCWResources(), this));
		}

		return Optional.none();
	}

	@Override
	public List<Integer> getArticleIds() {
		// The list always holds exactly one id, the article of the loaded model.
		return Collections.asList(getModel().get().getArticleIdAsInt());
	}

	/**
	 * Progress is reported at 0, 0.25, 0.5, 0.75 and 1, in step order. Invisible areas are removed
	 * from the model before the checks run, so the checks never see them.
	 */
	public List<CWProjectScrubResult<CWPrjCheckResult>> scrub(boolean fullCheck, @Nullable ProgressCallback<Float> callback) {
		if (callback != null) {
			callback.notifyProgress(0f);
		}

		final List<CWProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();
		final ProjectDocument project = getModel().get();

		try {
			UtilCheck.removeAllAreasNotVisible(project);
			if (callback != null) {
				callback.notifyProgress(0.25f);
			}
			UtilCheck.checkPages(project).forEach(prj -> results.add(prj));
			if (callback != null) {
				callback.notifyProgress(0.5f);
			}

			UtilCheck.checkImages(getDSPool(), project, getCWResources().getConstructionManualsProvider()).forEach(prj -> results.add(prj));
			if (callback != null) {
				callback.notifyProgress(0.75f);
			}
			UtilCheck.checkImageMatrices(this).forEach(prj -> results.add(prj));

			if (callback != null) {
				callback.notifyProgress(1f);
			}
		} catch (Throwable e) {
			LoggerFactory.getLogger(getClass()).warn("scrub failed", e);
			results.add(new CWProjectScrubResult<CWPrjCheckResult>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT)));
		}

		return results;
	}

	@Override
	public Class<ProjectDocumentPhotoscreen> getProjectModelType() {
		return ProjectDocumentPhotoscreen.class;
	}

	public IBitmap getPreview(GroupId groupId) throws IOException {
		// The file name is the group id's string form with a fixed suffix. A decode error is
		// rethrown as IOException.
		final Result<IBitmap, DecErr> preview = loadPreviewImage(groupId + "_fixme.jpg");
		if (!preview.isOk()) {
			throw new IOException(preview.getErr().asException());
		}

		return preview.get();
	}

	public void initEmpty(int articleId, String projectName, UtilWDYPPM.Orientation orientation) throws Exception {
		final PhotoscreenEditor editor = PhotoscreenEditor.create(getCWResources(), articleId, orientation);
		// The model must be replaced first, because getArticleIds below reads it.
		setModel(editor.getDocument());

		final List<Integer> articleIds = getArticleIds();
		String[] articleIdStrs = new String[articleIds.size()];
		for (int i = 0; i < articleIds.size(); i++) {
			articleIdStrs[i] = articleIds.get(i) + "";
		}

		final DTArticles.CWArticles articles = DTArticles.CWArticles.create(articleIdStrs);
		final DTArticles dtArticles = new DTArticles(articles);

		// The article index is written only if writing the project name succeeded. The first error
		// ends the chain and is rethrown as an Exception.
		final Result<None, DSErr> result = save(CWProject.SafeKind.Auto, trans -> {
			return Scrapers.writeProjectName(trans, projectName).ifOk(none -> {
				return CWProjectIndex.writeProjectArticles(trans, dtArticles);
			});
		});

		if (!result.isOk()) {
			throw new Exception(result.getErr().asException());
		}
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		// No postprocessor is supplied for this project kind, so callers receive null.
		return null;
	}

	@Override
	public String getProjectModelKind() {
		return ID;
	}

	private ProjectDocumentPhotoscreen parseProject(DataSourceTransaction trans, Path path) throws IOException {
		final Result<ProjectDocumentPhotoscreen, DSErr> res = DS.read(trans, path, (in) -> {
			try {
				final Document doc = XMLHelper.load(in);
				final ProjectDocumentPhotoscreen model = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), ProjectDocumentPhotoscreen.class);
				// scanDocument runs on every freshly unmarshalled model before it is returned.
				model.scanDocument();
				return Result.ok(model);
			} catch (Throwable t) {
				return Result.err(DSErr.auto(t));
			}
		});

		if (!res.isOk()) {
			throw new IOException(res.getErr().asException());
		}

		return res.get();
	}
}
