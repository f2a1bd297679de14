/*
 * Implements the greeting-card project kind on top of the PPM project base. It loads its model
 * from an XML project file inside a data-source transaction and reports one article id taken from
 * that model. On request it supplies order-text conversion and generation. It scrubs the model
 * through a sequence of checks, and it creates new projects either empty or with a design applied.
 * Creation builds the model with CardEditor, sets it as the current model, then saves it together
 * with the project name and article list; if the save fails, the model is cleared and an
 * EditorException is thrown.
 */
package de.brilaro.cewe.card;

import de.brilaro.cewe.card.designs.Design;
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
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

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

public class CWProjectCard extends CWProjectPPM<ProjectDocumentCard> {
    public final static String ID = "cwcard";


    private static final String PROJECT_FILE = "project.ppm";


    /**
     * Any failure collapses to none, so callers cannot tell a missing project file from a
     * malformed one. Failures include a read error, an XML parse error or an unmarshalling error.
     */
    @Override protected Optional<ProjectDocumentCard> parseModel(DataSourceTransaction tx) {
        try {
            Result<Document, DSErr> result = DS.read(tx, Path.create(PROJECT_FILE), inputStream -> {
                try {
                    return Result.ok(XMLHelper.load(inputStream));
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            });
            // Turns a read or parse error into a throwable, which the outer catch converts into
            // none.
            result.assertOk();
            XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
            return Optional.some(unmarshaller.unmarshal(result.get().getDocumentElement(),
                    ProjectDocumentCard.class));
        } catch (Throwable e) {
            return Optional.none();
        }
    }

    /**
     * Card projects declare no migrations; each call returns a new, empty, mutable list.
     */
    @Override protected List<Migration> getProjectMigrations() {
        return new ArrayList<>();
    }



    @Override public XTCIConverter createXTCIConverter() {
        return new OrderTxTConverter();
    }

    @Override public XTCIProducer createXTCIProducer() {
        return new OrderTxTProducer();
    }

    @Override public XTCIPostprocessor createXTCIPostprocessor() {
        return null;
    }

    @Override public <E> Optional<E> getAbstraction(Class<E> t) {
        // Requests for either the generic generator type or the concrete card class get a new
        // CardOrderTxtGenerator on every call. Any other requested type yields none.
        if (t.equals(OrderTxTModelGenerator.class) || t.equals(CardOrderTxtGenerator.class)) {
            return Optional.some((E) new CardOrderTxtGenerator(getCWResources(), this));
        }
        return Optional.none();
    }

    /**
     * The list holds at most one id: the model's article id. It is empty when no model is loaded.
     */
    @Override public List<Integer> getArticleIds() {
        ArrayList<Integer> ret = new ArrayList<>();
        if (getModel().isPresent()) {
            ret.add(getModel().get().getArticleIdAsInt());
        }

        return ret;
    }

    /**
     * Requires a loaded model, because getModel().get() is called first. Feedback is divided into
     * the ranges 0–0.051, 0.05–0.1, 0.1–0.85 and 0.85–1. Invisible areas are removed before the
     * checks run, so every later check sees the pruned model.
     */
    public List<CWProjectScrubResult<CWPrjCheckResult>> scrub(boolean removeMalignPages,
                                                              @Nullable ProgressCallback<Float> feedback) {

        ArrayList<CWProjectScrubResult<CWPrjCheckResult>> ret = new ArrayList<>();
        ProjectDocumentCard prj = getModel().get();

        try {
            UtilCheck.removeAllAreasNotVisible(prj, ComposedProgress.interval(feedback, 0, 0.051f));
            ret.addAll(UtilCheck.checkPages(prj, false, true, ComposedProgress.interval(feedback, 0.05f, 0.1f)));
            ret.addAll(UtilCheck.checkImages(getDSPool(), prj, getCWResources().getConstructionManualsProvider(), ComposedProgress.interval(feedback, 0.1f, 0.85f)));
            ret.addAll(UtilCheck.checkImageMatrices(this, ComposedProgress.interval(feedback, 0.85f, 1f)));
        } catch (Throwable e) {
            LoggerFactory.getLogger(getClass()).error("failed to check project", e);
            CWPrjCheckResult prjCheckResult = new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT);
            ret.add(new CWProjectScrubResult(prjCheckResult));

        }

        return ret;
    }



    @Override public Class<ProjectDocumentCard> getProjectModelType() {
        return ProjectDocumentCard.class;
    }


    @Override public String getProjectModelKind() {
        return ID;
    }

    /**
     * Uses only the first article id. With no model the id list is empty and get(0) throws, so
     * this may only be called once a model is set, as the create methods do before saving.
     */
    protected DTArticles getDTArticles() {
        return new DTArticles(DTArticles.CWArticles.create(getArticleIds().get(0) + ""));
    }

    public ProjectDocumentCard createEmpty(final CWResourcesFactory factory, int articleId, String projectName) throws CardEditor.EditorException {
        final ProjectDocumentCard prjcard = new ProjectDocumentCard();
        final CardEditor editor = new CardEditor(factory, prjcard);
        editor.initEmpty(articleId);


        // The model must be set before save, because getDTArticles inside the save callback reads
        // the article id from it.
        setModel(prjcard);

        Result<None, DSErr> result = save(CWProject.SafeKind.User, it -> {
            Result<None, DSErr> r;
            // If writing the project name fails, the article list is not written and that error
            // becomes the save result.
            if ((r = Scrapers.writeProjectName(it, projectName)).hasErr()) {
                return r;
            }
            return CWProjectIndex.writeProjectArticles(it, getDTArticles());
        });
        if (result.hasErr()) {
            // Clearing the model keeps this instance from holding a project that was never saved.
            setModel(null);
            throw new CardEditor.EditorException(result.getErr().asException());
        }

        return prjcard;

    }



    /**
     * Follows the same steps as createEmpty, but between initialisation and saving it applies the
     * design to the two exterior and two interior groups using this project's data. It then
     * records the design element id at index 0. A design failure is rethrown as EditorException
     * before anything is saved.
     */
    public ProjectDocumentCard createWithDesign(final CWResourcesFactory factory, int articleId, String projectName, Design design) throws CardEditor.EditorException {

        /* create empty project and apply the desired design */

        final ProjectDocumentCard prjcard = new ProjectDocumentCard();
        final CardEditor editor = new CardEditor(factory, prjcard);

        // first init empty
        editor.initEmpty(articleId);


        try {
            // next apply the design
            design.applyToPPM(factory, prjcard,new GroupId[]{GroupId.Exterior_Front0, GroupId.Exterior_Back0, GroupId.Interior_Back0, GroupId.Interior_Front0} , getData());
        } catch (Design.DesignException e) {
            throw new CardEditor.EditorException(e);
        }

        // and set design
        prjcard.setDesign(0, design.getDesignElementId());

        /* finally save the new project */

        setModel(prjcard);

        Result<None, DSErr> result = save(CWProject.SafeKind.User, it -> {
            Result<None, DSErr> r;
            if ((r = Scrapers.writeProjectName(it, projectName)).hasErr()) {
                return r;
            }
            return CWProjectIndex.writeProjectArticles(it, getDTArticles());
        });
        if (result.hasErr()) {
            setModel(null);
            throw new CardEditor.EditorException(result.getErr().asException());
        }

        return prjcard;

    }


    /**
     * Builds a Design from the definition and delegates to the other overload. A failure to
     * construct the design is wrapped in the same way.
     */
    public ProjectDocumentCard createWithDesign(final CWResourcesFactory factory, int articleId, String projectName, DesignsProvider.DesignDefinition designDef) throws CardEditor.EditorException {

        try {
            return createWithDesign(factory, articleId, projectName, new Design(factory, designDef));
        } catch (Design.DesignException e) {
            throw new CardEditor.EditorException(e);
        }
    }
}
