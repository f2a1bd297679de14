/*
 * Calendar project type whose data holds one calendar document, read from the XML file project.ppm
 * and upgraded by two versioned migrations. initEmpty builds a new document through CalendarEditor
 * inside a data-source transaction, installs it as the model, and saves it along with the project
 * name and the article index. Ordering uses the order-text converter, producer and model
 * generator. scrub runs the shared UtilCheck cleanup and checks, with optional progress reporting.
 */
package de.brilaro.cewe.calendar;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.calendar.migration.Migrate_1_2_FixGroupBackgrounds;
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
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Document structure holds exactly one calendar.
 */
public class CWProjectCalendar extends CWProjectPPM<ProjectDocumentCalendar> {
    /**
     * Project kind key returned by getProjectModelKind.
     */
    public static final String ID = "cwcalendar";

    @Override
    public Class<ProjectDocumentCalendar> getProjectModelType() {
        return ProjectDocumentCalendar.class;
    }

    @Override
    public List<Integer> getArticleIds() {
        ProjectDocumentCalendar model = getModel().get();
        // The list is built from a one-element array, so it always holds exactly the model's
        // single article id.
        return Collections.asList(new Integer[]{model.getArticleIdAsInt()});
    }

    public Result<IBitmap, DecErr> getPreview(GroupId id) throws IOException {
        return loadPreviewImage(id + "_" + "fixme" + ".jpg");
    }

    private DTArticles getDTArticles() {
        List<Integer> articleIds = getArticleIds();
        // DTArticles.CWArticles takes the ids as strings, so each id is converted in list order.
        String[] arr = new String[articleIds.size()];
        for (int i = 0; i < articleIds.size(); i++) {
            arr[i] = "" + articleIds.get(i);
        }

        DTArticles.CWArticles cwArticles = DTArticles.CWArticles.create(arr);

        return new DTArticles(cwArticles);
    }

    /**
     * Empty project means nothing is on a page, but pages exist.
     */
    public void initEmpty(int articleId, String extId, String articleName, CalendariumSettings settings, boolean firstPageEmpty) throws Exception {
        // The editor is created outside the transaction, so its document can become the model once
        // the transaction has finished.
        CalendarEditor editor = CalendarEditor.create(getCWResources(), articleId, articleName, settings);
        Result<None, DSErr> txResult = getData().execute(DataSource.IsolationLevel.Best, (tx) -> {
            try {
                // Any Throwable from updateCalendar becomes a DSErr result, so the transaction
                // sees a failure rather than an exception.
                editor.updateCalendar(tx, editor.getDocument().getSettings(), true, firstPageEmpty);
            } catch (Throwable t) {
                return Result.err(DSErr.auto(t));
            }
            return Result.none();
        });

        // A failed transaction throws before setModel runs, which leaves the current model in
        // place.
        if (!txResult.isOk()) {
            throw txResult.getErr().asException();
        }

        setModel(editor.getDocument());
        // Saves with SafeKind.Auto; the callback writes extId as the project name and then writes
        // the article index.
        Result<None, DSErr> res = this.save(CWProject.SafeKind.Auto, tx -> {
            Result<None, DSErr> resName = Scrapers.writeProjectName(tx, extId);
            // ifOk skips the article write when the name write failed and passes that error on.
            Result<None, DSErr> resArticles = resName.ifOk(none -> CWProjectIndex.writeProjectArticles(tx, getDTArticles()));

            return resArticles;
        });

        if (!res.isOk()) {
            throw res.getErr().asException();
        }
    }

    @Override
    protected Optional<ProjectDocumentCalendar> parseModel(DataSourceTransaction tx) {
        try {
            // Parse failures reach here as IOException from parseCEWEData; they are logged and
            // turned into an empty Optional, so the caller gets no model.
            return Optional.some(parseCEWEData());
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to parse project: ", e);
            return Optional.none();
        }
    }

    @Override
    protected List<Migration> getProjectMigrations() {
        List<Migration> migrations = new ArrayList<>();
        {
            // Migrations carry explicit versions 1 and 2 and are added in that order.
            Migration m1 = Migration.createFromExplicitVersion(new CalendarImportLegacy(this), 1L,
                    "mcf -> ppm");
            migrations.add(m1);


            Migration m2 = Migration.createFromExplicitVersion(new Migrate_1_2_FixGroupBackgrounds(getCWResources()), 2L,
                    "?");
            migrations.add(m2);
        }
        return migrations;
    }

    @Override
    public XTCIConverter createXTCIConverter() {
        return new OrderTxTConverter();
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        return new OrderTxTProducer();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> Optional<E> getAbstraction(Class<E> type) {
        // The order model, its generator class and the generic order-text generator each get a new
        // CalendarOrderTxtModelGenerator bound to this project; any other type yields none.
        if (type.equals(CalendarOrderModel.class) || type == CalendarOrderTxtModelGenerator.class ||
                type == OrderTxTModelGenerator.class) {
            return Optional.some((E) new CalendarOrderTxtModelGenerator(getCWResources(), this));
        }

        return Optional.none();
    }

    private ProjectDocumentCalendar parseCEWEData() throws IOException {
        // Reads project.ppm from the project data, parses it as XML and unmarshals the root
        // element into ProjectDocumentCalendar.
        Result result = DS.read(getData(), Path.create("project.ppm"), (in) -> {
            try {
                Document doc = XMLHelper.load(in);
                XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
                return Result.ok(unmarshaller.unmarshal(doc.getDocumentElement(), ProjectDocumentCalendar.class));
            } catch (Exception t) {
                // Every parse or unmarshal exception is rethrown as IOException, the checked type
                // that parseModel catches.
                throw new IOException(t);
            }
        });

        // UtilCheck.unwrap takes the value out of the raw Result, which is then cast back to the
        // calendar document.
        return (ProjectDocumentCalendar) UtilCheck.unwrap(result);
    }


    public List<CWProjectScrubResult<CWPrjCheckResult>> scrub(boolean enable, ProgressCallback<Float> progress) {
        // progress may be null; when it is given, it receives 0, 0.33, 0.66 and 1 as the steps
        // finish.
        if (null != progress) {
            progress.notifyProgress(0f);
        }

        List<CWProjectScrubResult<CWPrjCheckResult>> res = new ArrayList<>();
        ProjectDocument document = getModel().get();

        try {
            // Runs first and changes the same document that the later checks inspect.
            UtilCheck.removeAllAreasNotVisible(document);
            if (null != progress) {
                progress.notifyProgress(0.33f);
            }
            res.addAll(UtilCheck.checkPagesWithoutCounting(document));

            if (null != progress) {
                progress.notifyProgress(0.66f);
            }
            // Image checks use the project's data-source pool and the construction manuals
            // provider from the resources.
            res.addAll(UtilCheck.checkImages(this.getDSPool(), document, getCWResources().getConstructionManualsProvider()));
            if (null != progress) {
                progress.notifyProgress(1f);
            }

        } catch (Throwable t) {
            LoggerFactory.getLogger(getClass()).warn("scrub failed", t);
            // Any Throwable adds one CRITICAL_BROKEN_PROJECT result after whatever the earlier
            // checks returned, and progress then stops short of 1.
            res.add(new CWProjectScrubResult<CWPrjCheckResult>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT)));
        }

        return res;
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        return null;
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
