/*
 * Poster project type built on the shared PPM project base. It loads its model from project.ppm,
 * offers an order-text model generator as an abstraction, checks and cleans the model in scrub,
 * and creates fresh projects from a PosterEditor in initEmpty. Loading runs from parseModel into
 * parseProject, which loads the XML, unmarshals it into a ProjectDocumentPoster and scans it.
 * Order export uses the order-text converter and producer. Several methods read the model through
 * getModel().get(), so they expect a model to be set or parsed first.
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

public class CWProjectPoster extends CWProjectPPM<ProjectDocumentPoster> {
    public static final int P20x80PPG = 7142;
    public static final int P30x90PPG = 7064;
    public static final int P20x100PPG = 7143;
    public static final int P20x80PPM = 7144;
    public static final int P30x90PPM = 7074;
    public static final int P20x100PPM = 7145;
    public static final int P20x80PPP = 7146;
    public static final int P30x90PPP = 7084;
    public static final int P20x100PPP = 7147;
    private static final boolean DEBUG = true;
    public static final String ID = "cwposter";


    /**
     * Any Throwable from reading or parsing is printed and becomes none, so callers learn only
     * that no model could be loaded.
     */
    @Override
    protected Optional<ProjectDocumentPoster> parseModel(DataSourceTransaction tx) {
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
        // No migrations are registered, and a new list is returned on each call.
        return new ArrayList<>();
    }

    @Override
    public <E> Optional<E> getAbstraction(Class<E> what) {
        if (what.equals(PosterOrderModel.class) || what.equals(PosterOrderTxTModelGenerator.class) || what.equals(OrderTxTModelGenerator.class)) {
            // Each of the three accepted class keys gets a new generator built from the resources
            // and this project. Any other class yields none.
            return Optional.some((E) new PosterOrderTxTModelGenerator(getCWResources(), this));
        }
        return Optional.none();
    }

    @Override
    public List<Integer> getArticleIds() {
        return Collections.asList(getModel().get().getArticleIdAsInt());
    }

    /**
     * Progress moves through 0, .25, .5, .75 and 1 around the removal step and the three checks.
     * Results are collected in order: pages, then images, then image matrices.
     */
    public List<CWProjectScrubResult<CWPrjCheckResult>> scrub(boolean justCheckForErrors, @Nullable ProgressCallback<Float> callback) {
        if (callback != null) {
            callback.notifyProgress(0.f);
        }
        List<CWProjectScrubResult<CWPrjCheckResult>> res = new ArrayList<>();

        // This lookup sits outside the try, so anything it throws leaves scrub instead of becoming
        // a broken-project result.
        final ProjectDocument model = getModel().get();
        try {
            // Unless only checking, this changes the model, so the checks below only see visible areas.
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
    public Class<ProjectDocumentPoster> getProjectModelType() {
        return ProjectDocumentPoster.class;
    }

    public void initEmpty(int articleId, String name, UtilWDYPPM.Orientation orientation) throws Exception {
        CWProject.SafeKind sk = CWProject.SafeKind.Auto;
        final PosterEditor newEditor = PosterEditor.create(getCWResources(), articleId, orientation);
        setModel(newEditor.getDocument());
        // The article ids are read back from the editor's new model rather than taken from
        // articleId. They are then turned into strings, so a list holding 42 becomes {"42"}.
        final List<Integer> ids = getArticleIds();
        String[] articleIds = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            articleIds[i] = ids.get(i) + "";
        }
        final DTArticles.CWArticles aids = DTArticles.CWArticles.create(articleIds);
        final DTArticles projectArticles = new DTArticles(aids);
        // A single Auto save writes the project name and, only if that succeeds, the articles. A
        // failed Result is rethrown as an Exception that wraps the DSErr's exception.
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
        return null;
    }

    /**
     * Loading, unmarshalling and scanDocument all run inside the read callback, so any Throwable
     * they raise becomes a DSErr. A failed read or parse then reaches the caller as an
     * IOException.
     */
    private ProjectDocumentPoster parseProject(DataSourceTransaction ds, Path file) throws IOException {
        final Result<ProjectDocumentPoster, DSErr> r = DS.read(ds, file, value -> {
            try {
                Document d = XMLHelper.load(value);
                ProjectDocumentPoster b = new XMLUnmarshaller().unmarshal(d.getDocumentElement(), ProjectDocumentPoster.class);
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
