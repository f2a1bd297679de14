/*
 * Handles a project whose model is a ProjectDocument stored as the XML entry project.ppm: saving
 * it, turning the current document into a template, collecting the data source ids it references,
 * and exporting it into another project. Template application and export both walk every group's
 * sorted areas and branch on each area's abstraction or type. Template application fills text
 * placeholders and may clear images. Export rewrites media ids in place with what transferVDO
 * returns and then saves the rewritten model through the target project's transaction. The
 * operations that need a model return early when getModel() is empty.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.project.check.CheckContext;
import de.brilaro.cewe.project.check.ProjectCheck;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.text.UtilText;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSTransactionCreateTag;

public abstract class CWProjectPPM<Type extends ProjectDocument> extends CWProject<Type> {
    /**
     * saveModel writes under this entry name, and exportProjectDocument reuses saveModel, so the
     * target project gets the same entry.
     */
    public static final String PROJECT_NAME = "project.ppm";

    @Override
    protected Result<None, DSErr> saveModel(Optional<Type> model, final DataSourceTransaction tx) {
        return saveXMLModel(model, tx, PROJECT_NAME);
    }


    /**
     * Runs in a fixed order: clear editor state that should not travel with a template, call the
     * subclass hook, fill placeholders and clear images through the worker, and only then save,
     * writing name as the project name inside the save callback. Returns early without saving when
     * there is no model.
     */
    public final Result<None, DSErr> applyTemplate(TemplateWorker templateWorker, final String name) {
        Optional<Type> opt = getModel();
        if (!opt.isPresent()) {
            return Result.none();
        }


        final ProjectDocument projectDocument = opt.get();
        // reset all transient stuff
        projectDocument.getEditorSettings().setActiveGroup(null);
        projectDocument.getEditorSettings().setFilePickerDirectory(null);
        projectDocument.getEditorSettings().setFilePickerSourceId(null);
        projectDocument.getEditorSettings().setFilePickerFirstVisibleFile(null);


        setSpecificationInImportAsTemplate(this);
        // The private overload calls getModel().get() without checking; it is only reached after
        // the presence check above.
        applyTemplate(this, templateWorker);

        return save(SafeKind.Auto, transaction -> Scrapers.writeProjectName(transaction, name));

    }


    /**
     * Only image and HTML areas are touched, and an area with both abstractions is handled as an
     * image only because the HTML branch is an else-if.
     */
    private void applyTemplate(CWProject<Type> pptm, TemplateWorker<Type> worker) {
        for (Group group : pptm.getModel().get().getGroups()) {
            for (Area area : group.getSortedAreas()) {
                if (area.hasAbstraction(AreaImage.class)) {
                    AreaImage areaImage = area.getAbstraction(AreaImage.class);
                    if (worker.clearImage(pptm, areaImage)) {
                        areaImage.setImage(null);
                    }
                } else if (area.hasAbstraction(AreaHtml.class)) {
                    HtmlTextEditorPPM htmlTextEditor = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
                    String text = htmlTextEditor.getText();
                    // A placeholder for which the worker returns null stays in the text unchanged,
                    // and text without placeholders is neither updated nor invalidated.
                    List<String> placeholder = UtilText.getNamedPlaceholders(text);
                    if (placeholder.size() > 0) {
                        for (String ph : placeholder) {
                            String replace = worker.getValue(pptm, ph);
                            if (replace != null) {
                                // Pattern.quote and Matcher.quoteReplacement make both the ${name}
                                // token and the value literal, so a value containing $ or a
                                // backslash is inserted verbatim. For example, "Dear ${name}" with
                                // the value Ann becomes "Dear Ann", and every occurrence of the
                                // token is replaced.
                                text = text.replaceAll(Pattern.quote("${" + ph + "}"), Matcher.quoteReplacement(replace));
                            }
                        }
                        // The text is written back once per area after all of its placeholders are
                        // handled, not once per placeholder.
                        htmlTextEditor.updateText(text);
                        htmlTextEditor.invalidate();
                    }
                }
            }
        }
    }


    @Override
    public boolean gatherDataSourceIds(@NotNull Collection<String> dataSources, @Nullable Function<Id, Id> idMapper) {
        // False means there was no model, and the caller's collection is left untouched.
        if (!getModel().isPresent()) {
            return false;
        }

        for (Group g : getModel().get().getGroups()) {
            for (Area a : g.getSortedAreas()) {
                String dsID = null;
                // Only image areas contribute; drawings, SVGs and decoration masks or overlays are
                // not read here.
                if (a.hasAbstraction(AreaImage.class)) {
                    Id vdo = a.getAbstraction(AreaImage.class).getImage();
                    if (vdo != null) {
                        // The mapper may redirect an id or return null, and a null result drops
                        // that reference, so the null check repeats after mapping.
                        if (idMapper != null) {
                            vdo = idMapper.apply(vdo);
                        }

                        if (vdo != null) {
                            dsID = vdo.getDataSourceId();
                        }
                    }
                }

                // The contains check avoids duplicates even when the caller passes a List; e.g.
                // two images in the same data source add its id once.
                if (dsID != null && !dataSources.contains(dsID)) {
                    dataSources.add(dsID);
                }
            }
        }

        // Video properties are not areas, so they are gathered separately under the same mapping
        // and duplicate rules.
        Iterable<PropertiesVideo> videos = getModel().get().getProperties(PropertiesVideo.class);
        for (PropertiesVideo video : videos) {
            Id vdo = video.getVideoURI();
            if (vdo != null) {
                if (idMapper != null) {
                    vdo = idMapper.apply(vdo);
                }
                if (vdo != null && !dataSources.contains(vdo.getDataSourceId())) {
                    dataSources.add(vdo.getDataSourceId());
                }
            }
        }

        return true;
    }

    @Override
    public Result<None, DSErr> exportProjectDocument(Project targetProject, final Progress<Float> progress, @Nullable Collection<String> copyDatasources) {
        Project srcProject = getProject();
        Optional<Type> opt = getModel();
        if (!opt.isPresent()) {
            return Result.none();

        }

        final ProjectDocument projectDocument = opt.get();

        // Ids are resolved through this project's pool combined with the source project's data,
        // and copies go to the target project's data. The VFS pool from the resources is passed to
        // every transferVDO call as well.
        final DataSourcePool dsPoolProject = DataSourcePool.create(getDSPool(), srcProject.getData());
        final DataSourcePool dsPoolTarget = DataSourcePool.create(targetProject.getData());
        final DataSourcePool vfsPool = getCWResources().getVFSPool();

        // This set is filled from each area's AREA_SET_META markers during the area pass and read
        // during the video pass, so the area loop must run first.
        final Set<String> videosToCopy = new HashSet<>();
        final Function<String, Id> idMapper = createDefaultIdMapper();
        // All transfers and the final save run inside one transaction on the target project's data
        // source. An interruption or an unhandled area type throws out of this callback before the
        // save is reached.
        return targetProject.getData().execute(DataSource.IsolationLevel.Best, (DataSourceTransaction transaction) -> {
            // The denominator adds the document's area count to its number of video properties;
            // e.g. 8 areas and 2 videos give 10, so 0.4 is published after the fourth area. When
            // both are zero, neither loop runs, so the division never happens.
            float maxActions = (float) (projectDocument.getAreaCount() + projectDocument.getProperties(PropertiesVideo.class).size());

            int c = 0;
            for (Group g : projectDocument.getGroups()) {
                for (Area a : g.getSortedAreas()) {
                    // Each media-bearing area type has its id replaced in the in-memory document
                    // by what transferVDO returns; text areas and production backgrounds are left
                    // as they are.
                    switch (a.getType()) {
                        case Image: {
                            AreaImage areaImage = a.getAbstraction(AreaImage.class);
                            areaImage.setImage(transferVDO(areaImage.getImage(), dsPoolProject, dsPoolTarget, vfsPool, transaction, copyDatasources, idMapper));
                            break;

                        }
                        case Html:
                        case HtmlWithAddress: {
                            // dont move text
                            break;
                        }
                        case Drawing: {
                            AreaDrawing ad = a.getAbstraction(AreaDrawing.class);
                            ad.setDrawing(transferVDO(ad.getDrawing(), dsPoolProject, dsPoolTarget, vfsPool, transaction, copyDatasources, idMapper));
                            break;
                        }
                        case SVG: {
                            AreaSVG as = a.getAbstraction(AreaSVG.class);
                            Id dst = transferVDO(as.getSVG(), dsPoolProject, dsPoolTarget, vfsPool, transaction, copyDatasources, idMapper);
                            as.setSVG(dst);
                            break;
                        }
                        case SVGCalendarium: {
                            AreaSVGCalendarium as = a.getAbstraction(AreaSVGCalendarium.class);
                            as.setSVG(transferVDO(as.getSVG(), dsPoolProject, dsPoolTarget, vfsPool, transaction, copyDatasources, idMapper));
                            break;

                        }
                        case ProductionBackground: {
                            break;
                        }
                        // Any area type not listed here aborts the whole export, so a new area
                        // type needs its own case.
                        default:
                            throw new NotYetImplementedException("fix me: " + a.getType());

                    }

                    // Masks and overlays are transferred for every area that has a decoration,
                    // whatever its type, including text areas.
                    if (a.hasAbstraction(AreaDecoration.class)) {
                        AreaDecoration ad = a.getAbstraction(AreaDecoration.class);
                        ad.setMask(transferVDO(ad.getMask(), dsPoolProject, dsPoolTarget, vfsPool, transaction, copyDatasources, idMapper));
                        ad.setOverlay(transferVDO(ad.getOverlay(), dsPoolProject, dsPoolTarget, vfsPool, transaction, copyDatasources, idMapper));
                    }


                    for (String meta : a.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                        videosToCopy.add(meta);
                    }

                    c++;
                    if (progress != null) {
                        progress.publishProgress(c / maxActions);
                        if (progress.isInterrupted()) {
                            throw new InterruptedRuntimeException();
                        }
                    }

                }
            }


            // A video property whose area-set meta was not collected from the exported areas keeps
            // its old URIs, but it still advances the progress counter shared with the area loop.
            for (PropertiesVideo propertiesVideo : projectDocument.getProperties(PropertiesVideo.class)) {
                // only transfer videos which are copied in this process
                if (videosToCopy.contains(propertiesVideo.getAreaSetMeta())) {
                    LoggerFactory.getLogger(getClass()).info("Exporting VideoProperties-Uri: " + propertiesVideo.getVideoURI());
                    Id video = transferVDO(propertiesVideo.getVideoURI(), dsPoolProject, dsPoolTarget, vfsPool, transaction, copyDatasources, idMapper);
                    propertiesVideo.setVideoURI(video);
                    propertiesVideo.setPreviewURI(transferVDO(propertiesVideo.getPreviewURI(), dsPoolProject, dsPoolTarget, vfsPool, transaction, copyDatasources, idMapper));
                    LoggerFactory.getLogger(getClass()).info("New VideoProperties-Uri: " + video);
                }

                c++;
                if (progress != null) {
                    progress.publishProgress(c / maxActions);
                    if (progress.isInterrupted()) {
                        throw new InterruptedRuntimeException();
                    }
                }
            }


            // The document was changed in place, so this object's model now holds the transferred
            // ids, and that model is what gets saved into the target transaction.
            Result<None, DSErr> saved = saveModel(getModel(), transaction);

            // The tag records the type export, the current time in milliseconds and an empty desc
            // object. It is stored under a random UUID only if the transaction offers the
            // create-tag abstraction, and the save result is returned either way.
            JSONObject tag = new JSONObject();
            tag.put("type", "export");
            tag.put("time", System.currentTimeMillis());
            JSONObject desc = new JSONObject();
            tag.put("desc", desc);
            transaction.getAbstraction(DSTransactionCreateTag.class).ifOk(t -> t.setTag(UUID.randomUUID().toString(), tag.toString()));

            return saved;
        });
    }

    @Override
    public List<Issue> check(@Nullable ProgressCallback<Float> t, @Nullable CollectorCallback<Issue> collector) throws InterruptedException {
        // Delegates the whole check to ProjectCheck with a context built from this project and its
        // current model.
        return ProjectCheck.check(CheckContext.of(this), getModel().get(), t, collector);
    }

    @Override
    public List<Issue> repair(List<Issue> t) throws InterruptedException {
        // Repair changes nothing and hands back the same issue list.
        return t;
    }

    /**
     * empty hook which may be overridden by subclasses. Is called when a template is applied and allows to change
     * certain settings in the given project.
     *
     * @param project the project to change
     */
    protected void setSpecificationInImportAsTemplate(CWProject<Type> project) {

    }
}
