/*
 * Manages poster projects in a workspace. createNew builds a document from an article id through
 * PosterEditor and writes it as XML to a project.ppm child of the project's data folder. load and
 * parseProject read that same child back into a ProjectDocumentPoster. Order output goes through
 * the order-txt converter and producer and a poster model generator. scrub and exportProject work
 * on the loaded document, with scrub running its checks in a fixed order.
 */
package de.brilaro.cewe.poster;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.cart.internal.AbstractXTCIProjectManager;
import de.brilaro.cewe.cart.internal.XMLHistorySerializer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.history.HistoryObjectSerializer;
import de.brilaro.projectmanager.InvalidateFlag;
import de.brilaro.projectmanager.legacy.Project;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.projectmanager.ProjectScrubResult;
import de.brilaro.projectmanager.ProjectSource;
import de.brilaro.projectmanager.ProjectSummary;
import de.brilaro.projectmanager.ProjectUpgrade;
import de.brilaro.projectmanager.ProjectWorkspace;
import de.brilaro.projectmanager.WorkspaceException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.VFSPool;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Manager for posters.
 * 
 * Supported article ids:
 * <ul>
 * <li>7142 Poster 20x80</li>
 * <li>7143 Poster 20x100</li>
 * <li>7144 Poster 20x80</li>
 * <li>7145 Poster 20x100</li>
 * <li>7146 Poster 20x80</li>
 * <li>7147 Poster 20x100</li>
 * <li>7064 Poster 30x90</li>
 * <li>7074 Poster 30x90</li>
 * <li>7084 Poster 30x90</li>
 * 
 * </ul>
 * 
 */
public class PosterXTCIProjectManager extends AbstractXTCIProjectManager {
    private static final boolean DEBUG = true;
    /**
     * The id under which this manager can be found and how the implementation project manager is known
     */
    public static final String ID = "cwposter";

    /**
     * Article ids handled by this manager. Each 20x80 and 20x100 size has three variants, and
     * 30x90 has three.
     */
    public static final int P20x80PPG = 7142;
    public static final int P20x100PPG = 7143;
    public static final int P20x80PPM = 7144;
    public static final int P20x100PPM = 7145;
    public static final int P20x80PPP = 7146;
    public static final int P20x100PPP = 7147;

    public static final int P30x90PPG = 7064;
    public static final int P30x90PPM = 7074;
    public static final int P30x90PPP = 7084;

    public PosterXTCIProjectManager(VFSPool pool, CWResources resources) {
        super(pool, resources);
    }

    @Override
    public List<Integer> getArticleIds(Project<?> prj) {

        // Reads the single article id stored in the document, so the returned list always holds
        // exactly one entry.
        return Collections.asList(Integer.valueOf(((ProjectDocument) prj.getData()).getArticleIdAsInt()));
    }

    /**
     * Package-level access to the inherited resources, used by createNew and scrub.
     */
    CWResources getResources() {
        return getCWResources();

    }

    @Override
    protected HistoryObjectSerializer getHistorySerializer(Project<?> prj) {
        // History entries are stored as XML bound to ProjectDocumentPoster, the same type
        // parseProject unmarshals.
        return new XMLHistorySerializer(ProjectDocumentPoster.class);
    }

    @Override
    protected void setData(Project<?> project, Object data) {
        ProjectDocumentPoster source = (ProjectDocumentPoster) data;
        ProjectDocumentPoster target = (ProjectDocumentPoster) project.getData();

        // Copies the state into the project's existing document instead of replacing it. Anything
        // holding the current document object sees the new data.
        target.set(source);

    }

    @Override
    public IBitmap getPreview(Project<?> project, GroupId groupId) throws IOException {
        return loadPreviewImage(project, groupId + "_fixme.jpg");
    }

    @Override
    public Project<ProjectDocumentPoster> createNew(int articleId, String title, UtilWDYPPM.Orientation orientation)
            throws WorkspaceException, IOException, ProjectDocument.ValidationException, EntityNotFoundException {
        // TITLE is the only metadata handed to the new empty project.
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("TITLE", title);
        ProjectSummary summary = getParent().createEmptyProject(getId(), metadata);

        PosterEditor editor = PosterEditor.create(getResources(), articleId, orientation);
        ProjectDocumentPoster newDoc = editor.getDocument();

        // The order matters: the empty project must exist before its source can be fetched, and
        // project.ppm must be written before the project is loaded.
        ProjectSource source = getParent().getProjectSource(summary.getProjectId());
        OperationCreate op = source.getData().getAbstraction(OperationCreate.class);
        // The file name matches the one load and getProjectVDO look up, so a renamed file would
        // leave new projects unreadable.
        saveProjectData(op.createChild("project.ppm", false), newDoc);

        // The returned project comes from the parent workspace after the file exists, not from the
        // editor's document object.
        return getParent().loadProject(summary.getProjectId());
    }

    @Override
    public ProjectDocumentPoster load(ProjectSource source) throws IOException {
        VirtualDataObject projData = source.getData().getChild("project.ppm");

        // A source without project.ppm yields null rather than an exception, and callers must
        // handle that.
        if (projData == null) {
            return null;
        } else {
            return parseProject(projData);
        }
    }

    @Override
    protected List<ProjectUpgrade> getCustomizedProjectUpgrades() {
        return super.getCustomizedProjectUpgrades();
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
    public VirtualDataObject getProjectVDO(ProjectSource source) {
        // Points to the same project.ppm child that load reads and createNew writes.
        return source.getData().getChild("project.ppm");
    }

    @Override
    public <E> E getAbstraction(Project<?> project, Class<E> clazz) {
        // Builds a fresh generator on each call from the shared resources and the given project.
        return (E) new PosterOrderTxTModelGenerator(getCWResources(), project);
    }

    @Override
    public <E> boolean hasAbstraction(Project<?> project, Class<E> clazz) {
        // Answers true only for the order model and the order-txt model generator classes.
        return (clazz == PosterOrderModel.class) || (clazz == OrderTxTModelGenerator.class);
    }

    // ---------------------------------------------------------------------
    // PRIVATE
    // ---------------------------------------------------------------------

    private ProjectDocumentPoster parseProject(VirtualDataObject projData) throws IOException {
        try {
            // The stream is opened outside the inner try, but once it is open the finally block
            // closes it even when parsing throws.
            InputStream is = projData.getAbstraction(OperationStreamRead.class).readStream();
            ProjectDocumentPoster p;
            try {
                Document doc = XMLHelper.load(is);
                p = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), ProjectDocumentPoster.class);
                // The document is scanned after unmarshalling, so a parsed project is only
                // returned in its scanned state.
                p.scanDocument();
            } finally {
                is.close();
            }
            return p;
        } catch (Exception ex) {
            // Any failure, including read errors, parse errors and unmarshal errors, reaches
            // callers as the project's own IOException wrapping the cause.
            throw new de.brilaro.core.io.IOException(ex);
        }
    }

    @Override
    public List<ProjectScrubResult<CWPrjCheckResult>> scrub(Project p, boolean correct, ProgressCallback progress) {
        // The progress callback is optional. A null value skips all progress notices.
        if (progress != null) {
            progress.notifyProgress(0f);
        }
        List<ProjectScrubResult<CWPrjCheckResult>> ret = new ArrayList<ProjectScrubResult<CWPrjCheckResult>>();
        ProjectDocument doc = (ProjectDocument) p.getData();

        try {

            // Areas that are not visible are removed from the live document before any check runs,
            // so later checks see only visible areas and the document itself is changed.
            UtilCheck.removeAllAreasNotVisible(doc);
            if (progress != null) {
                // Progress moves in quarters, one step after each stage: 0, 0.25, 0.5, 0.75 and
                // then 1.
                progress.notifyProgress(0.25f);
            }
            ret.addAll(UtilCheck.checkPages(doc));
            if (progress != null) {
                progress.notifyProgress(0.5f);
            }
            // The image check needs both the project source and the construction manuals provider.
            ret.addAll(UtilCheck.checkImages(p.getProjectSource(), doc, getResources().getConstructionManualsProvider()));
            if (progress != null) {
                progress.notifyProgress(0.75f);
            }
            ret.addAll(UtilCheck.checkImageMatrices(p));
            if (progress != null) {
                progress.notifyProgress(1f);
            }

        } catch (Throwable t) {
            // On any failure, results gathered so far are kept and one CRITICAL_BROKEN_PROJECT
            // entry is appended. Progress then stops at its last reported value instead of
            // reaching 1.
            LoggerFactory.getLogger(getClass()).warn("scrub failed", t);
            ret.add(new ProjectScrubResult<CWPrjCheckResult>(new CWPrjCheckResult(
                    CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT)));
        }

        return ret;
    }

    @Override
    public void exportProject(final ProjectSource source, final ProjectSource targetSource, ProgressCallback<Float> pc)
            throws Exception {
        // The document is read from the source project, exported against both sources, and then
        // the same in-memory document is persisted into the target.
        ProjectDocumentPoster pd = load(source);

        exportProjectDocument(pd, source, targetSource, pc);

        persist(targetSource, pd);

    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        return null;
    }

    @Override
    public List<? extends ProjectProcessor> getProjectImporters() throws WorkspaceException {
        return null;
    }

    @Override
    public List<ProjectUpgrade> getProjectUpgrades() throws WorkspaceException {
        return null;
    }

    @Override
    public String getId() {
        // Returns the cwposter constant, the same id used when createNew asks the parent for an
        // empty project.
        return ID;
    }

    @Override
    public ProjectProcessor projectGarbageCollect(final ProjectSource ps) throws WorkspaceException {
        return null;
    }

    @Override
    public void invalidate(ProjectSource ps, InvalidateFlag flag) {

    }

    @Override
    public void onDestroy(ProjectWorkspace ws) {

    }

}
