package de.brilaro.cewe.cart.internal;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.history.HistoryObjectSerializer;
import de.brilaro.projectmanager.InvalidateFlag;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.projectmanager.ProjectScrubResult;
import de.brilaro.projectmanager.ProjectSource;
import de.brilaro.projectmanager.ProjectUpgrade;
import de.brilaro.projectmanager.ProjectWorkspace;
import de.brilaro.projectmanager.WorkspaceException;
import de.brilaro.projectmanager.legacy.Project;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.VFSPool;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Base of the older project managers, which keep each project as a folder of a virtual file
 * system (its document in "project.ppm", previews in "previews", extra images in "extra") inside
 * a {@link ProjectWorkspace}, and open it as a {@link Project}.
 */
public abstract class AbstractXTCIProjectManager {

    /** The id of the teaser image among a project's extra images. */
    public static final String EXTRA_IMAGE_TEASER_ID = "teaser";
    static final String PROJECT_FILE = "project.ppm";

    private final VFSPool mPool;
    private final CWResources mResources;
    private ProjectWorkspace mParent;

    protected AbstractXTCIProjectManager(VFSPool pool, CWResources resources) {
        mPool = pool;
        mResources = resources;
    }

    /** The workspace the manager keeps its projects in; set when the manager is registered there. */
    public void setParent(ProjectWorkspace parent) {
        mParent = parent;
    }

    public ProjectWorkspace getParent() {
        return mParent;
    }

    public VFSPool getVFSPool() {
        return mPool;
    }

    public CWResources getCWResources() {
        return mResources;
    }

    /** The id the manager's projects are kept under. */
    public abstract String getId();

    public abstract List<Integer> getArticleIds(Project<?> project);

    protected abstract HistoryObjectSerializer getHistorySerializer(Project<?> project);

    /** Takes the given document's state into the project's document (after undo). */
    protected abstract void setData(Project<?> project, Object data);

    public abstract IBitmap getPreview(Project<?> project, GroupId groupId) throws IOException;

    /**
     * A new project of the article in the orientation; managers whose products are not made that
     * way refuse.
     */
    public Project<?> createNew(int articleId, String title, UtilWDYPPM.Orientation orientation)
            throws WorkspaceException, IOException, ProjectDocument.ValidationException, EntityNotFoundException {
        throw new UnsupportedOperationException(getId() + " projects are not made by article and orientation");
    }

    /** Reads the document of the project, null if it has none. */
    public abstract Object load(ProjectSource source) throws IOException;

    /** The file of the project's document, null if it has none. */
    public abstract VirtualDataObject getProjectVDO(ProjectSource source);

    public abstract XTCIConverter createXTCIConverter();

    public abstract XTCIProducer createXTCIProducer();

    public abstract XTCIPostprocessor createXTCIPostprocessor();

    public abstract <E> E getAbstraction(Project<?> project, Class<E> clazz);

    public abstract <E> boolean hasAbstraction(Project<?> project, Class<E> clazz);

    public abstract List<ProjectScrubResult<CWPrjCheckResult>> scrub(Project project, boolean correct, ProgressCallback progress);

    public abstract void exportProject(ProjectSource source, ProjectSource target, ProgressCallback<Float> progress) throws Exception;

    public abstract List<? extends ProjectProcessor> getProjectImporters() throws WorkspaceException;

    public abstract ProjectProcessor projectGarbageCollect(ProjectSource source) throws WorkspaceException;

    public abstract void invalidate(ProjectSource source, InvalidateFlag flag);

    public abstract void onDestroy(ProjectWorkspace workspace);

    /** The upgrades of the manager's own product. */
    protected List<ProjectUpgrade> getCustomizedProjectUpgrades() {
        return new ArrayList<>();
    }

    public List<ProjectUpgrade> getProjectUpgrades() throws WorkspaceException {
        return getCustomizedProjectUpgrades();
    }

    private static VirtualDataObject child(VirtualDataObject dir, String name, boolean create) throws IOException {
        VirtualDataObject c = dir.getChild(name);
        if (c == null && create) {
            c = dir.getAbstraction(OperationCreate.class).createChild(name, false);
        }
        return c;
    }

    private static VirtualDataObject folder(VirtualDataObject dir, String name) throws IOException {
        VirtualDataObject c = dir.getChild(name);
        return c != null ? c : dir.getAbstraction(OperationCreate.class).createChild(name, true);
    }

    /** Writes the document as XML (root "document") into the file. */
    protected void saveProjectData(VirtualDataObject file, Object document) throws IOException {
        try (OutputStream out = file.getAbstraction(OperationStreamWrite.class).writeStream()) {
            Document doc = XMLHelper.createDocument("document");
            new XMLMarshaller().marshal(doc.getDocumentElement(), document);
            XMLHelper.transform(doc, out);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Writes the document into the project's document file. */
    protected void persist(ProjectSource source, Object document) throws IOException {
        VirtualDataObject file = getProjectVDO(source);
        saveProjectData(file != null ? file : child(source.getData(), PROJECT_FILE, true), document);
    }

    /**
     * Copies the files of the source project (previews, extra images, media kept in the project)
     * into the target project; the document itself is written by {@link #persist}.
     */
    protected void exportProjectDocument(Object document, ProjectSource source, ProjectSource target, ProgressCallback<Float> progress)
            throws IOException {
        List<VirtualDataObject> children = source.getData().getChildren();
        int done = 0;
        for (VirtualDataObject c : children) {
            copy(c, target.getData());
            done++;
            if (progress != null) {
                progress.notifyProgress(done / (float) children.size());
            }
        }
    }

    private static void copy(VirtualDataObject from, VirtualDataObject toDir) throws IOException {
        if (from.isContainer()) {
            VirtualDataObject dir = folder(toDir, from.getId());
            for (VirtualDataObject c : from.getChildren()) {
                copy(c, dir);
            }
        } else if (!PROJECT_FILE.equals(from.getId())) {
            try (InputStream in = from.getAbstraction(OperationStreamRead.class).readStream();
                 OutputStream out = child(toDir, from.getId(), true).getAbstraction(OperationStreamWrite.class).writeStream()) {
                in.transferTo(out);
            }
        }
    }

    /** The preview image of the given name, from the project's "previews" folder. */
    protected IBitmap loadPreviewImage(Project<?> project, String name) throws IOException {
        VirtualDataObject previews = project.getProjectSource().getData().getChild("previews");
        VirtualDataObject file = previews == null ? null : previews.getChild(name);
        if (file == null) {
            throw new IOException("no preview " + name + " in project " + project.getId());
        }
        try (InputStream in = file.getAbstraction(OperationStreamRead.class).readStream()) {
            return SkiaGraphics.getInstance().decodeStream(in);
        }
    }

    /** Keeps an extra image (e.g. the teaser) as PNG in the project's "extra" folder. */
    public void saveExtraImage(Project<?> project, IBitmap image, String id) throws IOException {
        VirtualDataObject file = child(folder(project.getProjectSource().getData(), "extra"), id + ".png", true);
        try (OutputStream out = file.getAbstraction(OperationStreamWrite.class).writeStream()) {
            image.getGraphics().encodeStream(image, out, IGraphics.IImageFormat.PNG, 100);
        }
    }
}
