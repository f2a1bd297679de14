/*
 * Wall decoration project type on the shared PPM project base, built the same way as the poster
 * type but with ProjectDocumentWallDeco and WallDecoEditor. parseModel reads project.ppm through
 * parseProject and reports any failure as an empty Optional. scrub optionally strips invisible
 * areas and then runs the page, image and image-matrix checks. initEmpty builds a new document and
 * saves its name and articles in one transaction. Order output goes through the order-text
 * converter and producer. getModel().get() is used directly, so a model must exist before those
 * methods run.
 */
package de.brilaro.cewe.poster;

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

public class CWProjectWallDeco extends CWProjectPPM<ProjectDocumentWallDeco> {
    private static final boolean DEBUG = true;
    public static final String ID = "cwwalldeco";

    /**
     * Errors are printed rather than passed on. The caller sees none and cannot tell a missing
     * file from a malformed one.
     */
    @Override
    protected Optional<ProjectDocumentWallDeco> parseModel(DataSourceTransaction tx) {
        try {
            return Optional.some(parseProject(tx, Path.create("project.ppm")));
        } catch (Throwable e) {
            e.printStackTrace();
            return Optional.none();
        }
    }


    /**
     * Translate old into new models
     */
    @Override
    protected List<Migration> getProjectMigrations() {
        // An empty, newly created list is returned, so no migration steps are declared for wall
        // decoration models.
        return new ArrayList<>();
    }

    @Override
    public <E> Optional<E> getAbstraction(Class<E> what) {
        if (what.equals(WallDecoOrderModel.class) || what.equals(WallDecoOrderTxTModelGenerator.class) || what.equals(OrderTxTModelGenerator.class)) {
            // A new WallDecoOrderTxTModelGenerator is created for each request matching one of the
            // three class keys.
            return Optional.some((E) new WallDecoOrderTxTModelGenerator(getCWResources(), this));
        }
        return Optional.none();
    }

    @Override
    public List<Integer> getArticleIds() {
        return Collections.asList(getModel().get().getArticleIdAsInt());
    }

    /**
     * Each stage reports its share of progress in quarters, from 0 up to 1, and every check
     * appends its results to the same list.
     */
    public List<CWProjectScrubResult<CWPrjCheckResult>> scrub(boolean justCheckForErrors, @Nullable ProgressCallback<Float> callback) {
        if (callback != null) {
            callback.notifyProgress(0.f);
        }
        List<CWProjectScrubResult<CWPrjCheckResult>> res = new ArrayList<>();

        // Fetched before the try block, so a failure here propagates out of scrub instead of
        // producing a result entry.
        final ProjectDocument model = getModel().get();
        try {
            // Unless only checking for errors, removing invisible areas changes the model before any check reads it.
            if (!justCheckForErrors) {
                UtilCheck.removeAllAreasNotVisible(model);
            }
            if (callback != null) {
                callback.notifyProgress(.25f);
            }

            res.addAll(UtilCheck.checkPages(model));
            if (callback != null) {
                callback.notifyProgress(.5f);
            }

            res.addAll(UtilCheck.checkImages(getDSPool(), model, getCWResources().getConstructionManualsProvider()));
            if (callback != null) {
                callback.notifyProgress(.75f);
            }

            res.addAll(UtilCheck.checkImageMatrices(this));
            if (callback != null) {
                callback.notifyProgress(1f);
            }
        } catch (Throwable e) {
            LoggerFactory.getLogger(getClass()).warn("scrub failed", e);
            res.add(new CWProjectScrubResult<CWPrjCheckResult>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT)));
        }
        return res;
    }

    @Override
    public Class<ProjectDocumentWallDeco> getProjectModelType() {
        return ProjectDocumentWallDeco.class;
    }

    public void initEmpty(int articleId, String name, UtilWDYPPM.Orientation orientation) throws Exception {
        CWProject.SafeKind sk = CWProject.SafeKind.Auto;
        final WallDecoEditor newEditor = WallDecoEditor.create(getCWResources(), articleId, orientation);
        setModel(newEditor.getDocument());
        // Ids come from the freshly set model, not from the articleId argument. Each is converted
        // with string concatenation, so 42 becomes "42".
        final List<Integer> ids = getArticleIds();
        String[] articleIds = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            articleIds[i] = ids.get(i) + "";
        }
        final DTArticles.CWArticles aids = DTArticles.CWArticles.create(articleIds);
        final DTArticles projectArticles = new DTArticles(aids);

        // The name is written first, and the article index is written only when that write returns
        // ok. Any failed Result is raised as an Exception wrapping the DSErr.
        Result<None, DSErr> res = save(sk, tx -> Scrapers.writeProjectName(tx, name)
                .ifOk(none -> CWProjectIndex.writeProjectArticles(tx, projectArticles)));
        if (!res.isOk()) {
            throw new Exception(res.getErr().asException());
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

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        // No postprocessor exists for wall decoration projects, so this returns null.
        return null;
    }

    /**
     * DS.read passes the file content to the lambda. Any Throwable from loading, unmarshalling or
     * scanning becomes a DSErr, and a non-ok result is thrown as an IOException.
     */
    private ProjectDocumentWallDeco parseProject(DataSourceTransaction ds, Path file) throws IOException {
        final Result<ProjectDocumentWallDeco, DSErr> r = DS.read(ds, file, value -> {
            try {
                Document d = XMLHelper.load(value);
                ProjectDocumentWallDeco b = new XMLUnmarshaller().unmarshal(d.getDocumentElement(), ProjectDocumentWallDeco.class);
                b.scanDocument();
                return Result.ok(b);
            } catch (Throwable err) {
                return Result.err(DSErr.auto(err));
            }
        });
        if (!r.isOk()) {
            throw new IOException(r.getErr().asException());
        }
        return r.get();
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
