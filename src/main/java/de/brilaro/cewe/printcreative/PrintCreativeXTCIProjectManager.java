/*
 * Manages creative print projects on the virtual file system. It creates new projects, loads and
 * parses `project.ppm`, exports and persists documents, and runs the scrub checks. It also
 * supplies the history serializer, the single project upgrade, the order text converter and
 * producer, and the order model generator. `CWConcurrentPrintCreativeProjectManager` calls
 * `createNew`, `getPreview` and the inherited `saveExtraImage` from workspace tasks. `createNew`
 * relies on the parent workspace to create the empty project and to load it back after
 * `project.ppm` is written. The invalidate, destroy and garbage-collect hooks do nothing, and the
 * importer and post-processor getters return null.
 */
package de.brilaro.cewe.printcreative;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.cart.internal.AbstractXTCIProjectManager;
import de.brilaro.cewe.cart.internal.XMLHistorySerializer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTMultipleModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.printcreative.migration.PP_RemoveContradictoryBackgrounds;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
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

public class PrintCreativeXTCIProjectManager extends AbstractXTCIProjectManager {

    private static final boolean DEBUG = true;

    public static final String ID = "cwprintcreative";

    public PrintCreativeXTCIProjectManager(VFSPool pool, CWResources cwres) {
        super(pool, cwres);
    }

    /**
     * Casts the project data to `ProjectDocument`, so a project holding any other data type throws
     * `ClassCastException`. The list always has one entry.
     */
    public List<Integer> getArticleIds(Project<?> project) {
        final int articleIdAsInt = ((ProjectDocument) project.getData()).getArticleIdAsInt();
        return Collections.asList(new Integer[]{articleIdAsInt});
    }

    /**
     * Package-level access to the resources, used here by `createNew` and `scrub`.
     */
    CWResources getResources() {
        return getCWResources();
    }

    /**
     * A new serializer bound to the creative print document class is created on each call.
     */
    @Override
    protected HistoryObjectSerializer getHistorySerializer(Project<?> project) {
        return new XMLHistorySerializer(ProjectDocumentCreativePrint.class);
    }

    /**
     * Copies the incoming document into the project's existing data object instead of replacing
     * it. Anyone holding `project.getData()` therefore sees the new content through the same
     * reference.
     */
    @Override
    protected void setData(Project<?> project, Object document) {
        ProjectDocumentCreativePrint d = (ProjectDocumentCreativePrint) document;
        ProjectDocumentCreativePrint d2 = (ProjectDocumentCreativePrint) project.getData();
        d2.set(d);
    }

    /**
     * The image name is the group id's string form followed by a fixed suffix.
     */
    public IBitmap getPreview(Project<?> project, GroupId groupId) throws IOException {
        return loadPreviewImage(project, groupId + "_fixme.jpg");
    }

    /**
     * First asks the parent to create an empty project, with the title stored under the "TITLE"
     * key. It then builds a default document with the editor, creates the `project.ppm` child in
     * the project's data object and writes the document into it. Finally it reloads the project
     * through the parent by id, so the returned project is the stored one, not the in-memory
     * document.
     */
    public Project<ProjectDocumentCreativePrint> createNew(final String title) throws WorkspaceException, IOException, ProjectDocument.ValidationException, EntityNotFoundException {
        Map<String, String> data = new HashMap<>();
        data.put("TITLE", title);

        ProjectSummary pSum = getParent().createEmptyProject(getId(), data);


        final ProjectDocumentCreativePrint document = PrintCreativeEditor.create(getResources()).getDocument();

        ProjectSource projectSource = getParent().getProjectSource(pSum.getProjectId());
        VirtualDataObject vdoModel = projectSource.getData();

        OperationCreate opCreate = vdoModel.getAbstraction(OperationCreate.class);

        VirtualDataObject projPPMFile = opCreate.createChild("project.ppm", false);
        saveProjectData(projPPMFile, document);

        return getParent().loadProject(pSum.getProjectId());
    }

    /**
     * Returns null rather than throwing when the project has no `project.ppm`. An unreadable file,
     * by contrast, throws from `parseProject`.
     */
    @Override
    public ProjectDocumentCreativePrint load(ProjectSource projectSource) throws IOException {
        VirtualDataObject projPPMFile = projectSource.getData().getChild("project.ppm");
        if (projPPMFile == null) {
            return null;
        }

        return parseProject(projPPMFile);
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
    public VirtualDataObject getProjectVDO(ProjectSource projectSource) {
        return projectSource.getData().getChild("project.ppm");
    }

    /**
     * Returns a new generator for any requested class. `hasAbstraction` reports true only for the
     * order model and the multiple-model generator.
     */
    @Override
    public <E> E getAbstraction(Project<?> project, Class<E> clazz) {
        return (E) new PrintCreativeOrderTxTModelGenerator(getCWResources(), project);
    }

    @Override
    public <E> boolean hasAbstraction(Project<?> project, Class<E> clazz) {
        if (clazz == PrintCreativeOrderModel.class || clazz == OrderTxTMultipleModelGenerator.class) {
            return true;
        }
        return false;
    }


    /**
     * The stream is closed in `finally`, even if parsing or `scanDocument` fails. Any exception,
     * including one from opening the stream, is wrapped in the project's `IOException` type.
     */
    private ProjectDocumentCreativePrint parseProject(VirtualDataObject projPPMFile) throws IOException {
        try {
            OperationStreamRead opStreamRead = projPPMFile.getAbstraction(OperationStreamRead.class);
            InputStream in = opStreamRead.readStream();
            try {
                Document d = XMLHelper.load(in);
                XMLUnmarshaller um = new XMLUnmarshaller();
                ProjectDocumentCreativePrint project = um.unmarshal(d.getDocumentElement(), ProjectDocumentCreativePrint.class);
                project.scanDocument();
                return project;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new de.brilaro.core.io.IOException(e);
        }
    }

    /**
     * The same single upgrade that `CWProjectPrintCreative` registers as its migration.
     */
    @Override
    protected List<ProjectUpgrade> getCustomizedProjectUpgrades() {
        return ProjectUpgrade.listOf(
                ProjectUpgrade.create(new PP_RemoveContradictoryBackgrounds(), 2015, 02, 16, 17, 1,
                        "Some customers got multiple backgrounds, remove all but the latest")
        );
    }


    /**
     * Runs the same four stages and progress steps as `CWProjectPrintCreative.scrub`, but checks
     * images against the project's source. Here too a throwable is logged and adds one critical
     * broken-project result after any results already collected.
     */
    @Override
    public List<ProjectScrubResult<CWPrjCheckResult>> scrub(Project project, boolean checkAll, ProgressCallback pc) {
        if (pc != null) {
            pc.notifyProgress(0f);
        }

        List<ProjectScrubResult<CWPrjCheckResult>> results = new ArrayList<>();
        final boolean checkConstructionManualsAndScenes = true;
        final boolean advancedPageChecks = true;


        ProjectDocument document = (ProjectDocument) project.getData();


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

            results.addAll(UtilCheck.checkImages(project.getProjectSource(), document, getResources().getConstructionManualsProvider()));
            if (pc != null) {
                pc.notifyProgress(0.75f);
            }
            results.addAll(UtilCheck.checkImageMatrices(project));
            if (pc != null) {
                pc.notifyProgress(1f);
            }
        } catch (Throwable e) {
            LoggerFactory.getLogger(getClass()).warn("scrub failed", e);
            results.add(new ProjectScrubResult<>(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT)));
        }

        return results;
    }

    /**
     * The document is loaded once, and that same instance is passed to the export and then
     * persisted into the target package.
     */
    @Override
    public void exportProject(ProjectSource projectSource, ProjectSource targetPackage, ProgressCallback<Float> pc)
            throws Exception {
        ProjectDocumentCreativePrint project = load(projectSource);

        exportProjectDocument(project, projectSource, targetPackage, pc);

        persist(targetPackage, project);
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        return null;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public List<? extends ProjectProcessor> getProjectImporters() throws WorkspaceException {
        return null;
    }

    @Override
    public void invalidate(ProjectSource projectSource, InvalidateFlag invalidateFlag) {

    }

    @Override
    public void onDestroy(ProjectWorkspace parent) {

    }

    @Override
    public ProjectProcessor projectGarbageCollect(ProjectSource projectSource) throws WorkspaceException {
       return null;
    }
}
