/*
 * Connects the photobook editor's UI to its project engines, all built over one shared BookEditor.
 * Edit, touch, render and preview engines are created here, along with a shared
 * ArtworkDrawerPhotobook. The edit engine and drawer are built once and reused. The touch engine's
 * add/remove-pages buttons start background tasks. Each task locks the editor's document, changes
 * the pages, drops the cached group order, fixes drawing areas, records an undo snapshot, notifies
 * the listener and refreshes the edit engine's add/remove button state. createProjectEditEngine
 * must run before updateLastPageButtons, because that method reads mPrjEditEngine directly.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.widget.Toast;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PRE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;

import std.Optional;
import std.concurrent.Exec;
import std.concurrent.Task;

public class PrjEngineCtrlPhotobook extends AbsPrjEngineCtrl<ProjectDocumentBook> {

    /**
     * Editor for all page operations; its document also serves as the lock for every page-changing
     * block here.
     */
    private final   BookEditor                           mModelEditor;
    /**
     * Created on first createArtworkDrawer call and shared with the edit engine; onChangedPrjGrpId
     * keeps its group in step with the current group.
     */
    private         ArtworkDrawerPhotobook               mArtworkDrawerPhotobook;
    /**
     * Set through setListener; the add-pages and remove-pages tasks skip notification while it is
     * null.
     */
    private         ListenerPrjEngineCtrlPhotobook       mListener;
    /**
     * Built once by createProjectEditEngine; updateLastPageButtons, resizeContentIfNeeded and
     * computeAreaPositions rely on it.
     */
    private         PEE_CewePhotobook                    mPrjEditEngine;
    /**
     * Replaced by a new instance on every createProjectTouchEngine call; the subgroup switching
     * methods fall back to the superclass while it is null.
     */
    private         PTE_CewePhotobook                    mPrjTouchEngine;

    public PrjEngineCtrlPhotobook(final UIController c,
                                  final ImageController cpc,
                                  final CWProject<ProjectDocumentBook> project,
                                  final BookEditor modelEditor) {
        super(c, c.getGraphicsForEngines(), project, cpc, modelEditor);
        mModelEditor = modelEditor;
        initEngines();
    }

    /**
     * Finds the position of grpId in the ordered group list, comparing by reference. For example,
     * list [A, B, C] with B gives 1. A null id, a null list or an id not in the list all give 0,
     * the same as the first group.
     */
    protected int getGrpIndex(final GroupId grpId) {
        if (grpId == null) {
            return 0;
        }
        List<GroupId> groupsIdOrdered = getGroupIdsOrdered();
        if (groupsIdOrdered != null) {
            for (int i = 0; i < groupsIdOrdered.size(); i++) {
                if (groupsIdOrdered.get(i) == grpId) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    protected IArtworkDrawer createArtworkDrawer(final float grpDistRatio) {
        // The drawer is built only once, so grpDistRatio takes effect only on that first call and
        // later calls ignore it.
        if (mArtworkDrawerPhotobook == null) {
            mArtworkDrawerPhotobook = new ArtworkDrawerPhotobook(mGraphics,
                    mController.getCEWE().getModule(CWMResources.class).getFactory(),
                    mModelEditor, grpDistRatio);
        }

        // Each call re-applies the current group id, if there is one, to the shared drawer.
        if (getCurrentPrjGrpId() != null) {
            mArtworkDrawerPhotobook.setGroupId(getCurrentPrjGrpId());
        }

        return mArtworkDrawerPhotobook;
    }

    @Override
    protected void onChangedPrjGrpId(final GroupId grpId) {
        // The superclass handles the change first, then the shared drawer is pointed at the new
        // group so it draws the same group as the engines.
        super.onChangedPrjGrpId(grpId);

        if (mArtworkDrawerPhotobook != null) {
            mArtworkDrawerPhotobook.setGroupId(grpId);
        }
    }

    @Override
    protected PEE_CewePhotobook createProjectEditEngine(final de.brilaro.cewe.applib.core.ui.UIController c,
                                                        final ImageController cpc,
                                                        final int maxTexturePixels,
                                                        final float grpDistRatio,
                                                        final SnapController snapController) {
        // Cached after the first call, so later calls return the same engine and ignore their
        // arguments. The drawer is requested with a fixed ratio of 0.4; if it already exists, it
        // keeps the ratio it was built with.
        if (mPrjEditEngine == null) {
            mPrjEditEngine = new PEE_CewePhotobook(c, cpc, maxTexturePixels, grpDistRatio, mAreaHelper,
                    mModelEditor, snapController, mImagePreviewsCallbacks,
                    (ArtworkDrawerPhotobook) createArtworkDrawer(0.4f));
        }
        return mPrjEditEngine;
    }

    @Override
    protected PTE_Cewe createProjectTouchEngine(final Context c,
                                                final ImageController cpc,
                                                int maxTexturePixels,
                                                final float grpDistRatio,
                                                final SnapController snapController) {

        // Makes sure the edit engine exists, because updateLastPageButtons on the next line
        // dereferences mPrjEditEngine.
        PEE_CewePhotobook editEngine = createProjectEditEngine(mController, cpc,
                maxTexturePixels, grpDistRatio, snapController);
        updateLastPageButtons();
        mPrjTouchEngine = new PTE_CewePhotobook(c, mGraphics, cpc, maxTexturePixels, grpDistRatio, mAreaHelper,
                editEngine, snapController, mImagePreviewsCallbacks);
        // The add-pages click runs the model change off the main thread behind a modal progress
        // dialog.
        mPrjTouchEngine.setListenerOnClickAddPages(() -> {

            Task t = Task.create(Exec.inBackground(), () -> {
                // Locking the document keeps this change from interleaving with movePrjGrp,
                // removePrjGrp or the remove-pages task, which all lock the same object.
                synchronized ((mModelEditor.getDocument())) {
                    if (mModelEditor.canAddPages()) {
                        try {
                            List<GroupId> addedGrpIds = mModelEditor.addPages();

                            // The page set has changed, so cached areas and the cached group order
                            // are dropped before the drawing areas are fixed and the undo snapshot
                            // is taken.
                            invalidateAreaCache();
                            clearGroupIdsOrdered();
                            AreaHelper.fixDrawingAreas(mModelEditor.getDocument());
                            dispatchUndoSnapshot(HistoryAction.ADD_PAGES);
                            if (mListener != null) {
                                mListener.onPageAdded(addedGrpIds);
                            }
                            updateLastPageButtons();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return std.Result.none();
            });

            // The redraw runs on the main thread only after the background work has finished.
            t.whenDone(Exec.inMain(), (r) -> {
                invalidate();
                return std.Result.none();
            });

            // NOT_CANCELABLE keeps the user from dismissing the dialog while pages are being
            // added.
            Dlg.showTask(getController().getContext(), Optional.none(),
                    ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                    t);
        });

        // The remove-pages click follows the same locked background pattern as add-pages, but it
        // registers no completion step, so no invalidate is queued here.
        mPrjTouchEngine.setListenerOnClickRemPages(() -> {
            Task t = Task.create(Exec.inBackground(), () -> {
                synchronized ((mModelEditor.getDocument())) {
                    if (mModelEditor.canRemovePages()) {
                        List<GroupId> remGrpIds = mModelEditor.removePages();

                        clearGroupIdsOrdered();
                        AreaHelper.fixDrawingAreas(mModelEditor.getDocument());
                        dispatchUndoSnapshot(HistoryAction.REMOVE_PAGES);

                        // The view moves to the editor's last double page, since the group that
                        // was shown may have been among those removed.
                        gotoPrjGrpId(mModelEditor.getLastDoublePage());
                        invalidateAreaCache();
                        if (mListener != null) {
                            mListener.onPageRemoved(remGrpIds);
                        }

                        updateLastPageButtons();
                    }
                }
                return std.Result.none();
            });


            Dlg.showTask(getController().getContext(), Optional.none(),
                    ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                    t);
        });

        return mPrjTouchEngine;
    }

    /**
     * Copies the layout of sourceGroupId's user and background subgroups onto destGroupId. For
     * each source area, it reuses a matching destination area or creates a new one, then copies
     * the rectangle and rotation. Destination user areas that nothing matched are finally handed
     * to UtilEditor.relocateUnusedAreas.
     */
    private void recreateLayout(GroupId sourceGroupId, GroupId destGroupId) {
        List<Area> sourceLayout = getData().getGroup(sourceGroupId).getSubGroup(SubGroupId.USER()).getSortedAreas();
        List<Area> destLayout = getData().getGroup(destGroupId).getSubGroup(SubGroupId.USER()).getSortedAreas();

        RectF rect = new RectF();

        for (Area sa : sourceLayout) {

            // Drawing areas are never copied.
            if (sa.hasAbstraction(AreaDrawing.class)) {
                continue;
            }

            Area da = null;
            // Takes the first destination area of the same type. Matched areas are removed from
            // destLayout further down, so each destination area is reused at most once. For
            // example, two source image areas against one destination image area reuse it for the
            // first and create a new one for the second.
            for (Area i : destLayout) {
                //Prüfen ob dieser Bereich schon existiert
                if (!(sa.getType() == i.getType())) {
                    continue;
                }
                da = i;
                break;
            }

            if (da == null) {
                // A newly added area is not in destLayout, so it is never counted as unused.
                da = getData().addArea(destGroupId, SubGroupId.USER(), sa.getType());
            }

            // Elementdaten setzen
            sa.get(rect);
            da.set(rect);
            da.setRotation(sa.getRotation());

            // Textbereiche eventuell preset
            if (da.hasAbstraction(AreaHtml.class)) {
                // Text content is not copied; a destination text area is only marked empty.
                da.getAbstraction(AreaHtml.class).setEmpty(true);
            }
            if (da != null) {
                destLayout.remove(da);
            }

            //Rahmen übernehmen
            AreaBorder sb = null;
            if (sa.hasAbstraction(AreaBorder.class)) {
                sb = sa.getAbstraction(AreaBorder.class);
            }

            AreaBorder db = null;
            if (da.hasAbstraction(AreaBorder.class)) {
                db = da.getAbstraction(AreaBorder.class);
            }

            // bs stays null when the source has no border, so a destination border then receives
            // null settings.
            BorderSettings bs = null;
            if (sb != null) {
                bs = sb.getBorderSettings();
            }

            if (db != null) {
                db.setBorderSettings(bs);
            }
        }

        List<Area> sourceBgLayout = getData().getGroup(sourceGroupId).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();
        List<Area> destBgLayout = getData().getGroup(destGroupId).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();

        for (Area sa : sourceBgLayout) {
            if (sa.hasAbstraction(AreaDrawing.class)) {
                continue;
            }

            Area da = null;
            for (Area i : destBgLayout) {
                //Prüfen ob dieser Bereich schon existiert
                if (sa.hasAbstraction(AreaProductionBackground.class) && i.hasAbstraction(AreaProductionBackground.class)) {
                    if ((sa.getId().contains("page_production_background_left_") && i.getId().contains("page_production_background_left_"))
                            || (sa.getId().contains("page_production_background_right_") && i.getId().contains("page_production_background_right_"))) {
                        da = i;
                        break;
                    }
                }
            }

            if (da == null) {
                da = getData().addArea(destGroupId, SubGroupId.BACKGROUND(), sa.getType());
            }

            // Elementdaten setzen
            sa.get(rect);
            da.set(rect);
            da.setRotation(sa.getRotation());

            // Hintergrundeinstellungen übernehmen
            if (sa.hasAbstraction(AreaProductionBackground.class) && da.hasAbstraction(AreaProductionBackground.class)) {
                AreaProductionBackground sabg = sa.getAbstraction(AreaProductionBackground.class);
                AreaProductionBackground dabg = da.getAbstraction(AreaProductionBackground.class);
                dabg.setAlignment(sabg.getAlignment());
                dabg.setBackground(sabg.getBackground());
                dabg.setMulticolorFading(sabg.getMulticolorFading());
                dabg.setMulticolorHue(sabg.getMulticolorHue());
                if (sabg.getRotation() != null) {
                    dabg.setRotation(sabg.getRotation());
                }
            }
            if (da != null) {
                destBgLayout.remove(da);
            }

        }

        // The plane is taken from the destination group's SinglePageCut, and its inset bounds the
        // relocation below.
        final Plane pageInfoSrc = mModelEditor.getDocument().getPlane(destGroupId, PlaneType.SinglePageCut);

        // destLayout now holds only the destination user areas that no source area claimed.
        UtilEditor.relocateUnusedAreas(mModelEditor.getDocument(), getProjectOrientation(), destLayout,
                pageInfoSrc.getInset().asRectF(), mImagePreviewsCallbacks,
                mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks),
                destGroupId);
    }

    /**
     * Shows the localized delete_page message for a long duration.
     */
    private void showPageRemovedToast() {
        Toast toast = Toast.makeText(mController.getContext(),
                mController.getResources().getString(R.string.delete_page),
                Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void movePrjGrp(final GroupId grpIdFrom, final GroupId grpIdTo) {
        // The move, the cleared group-order cache and the SWAP_PAGES snapshot happen together
        // under the document lock, so the next ordered lookup sees the new order.
        synchronized ((mModelEditor.getDocument())) {
            mModelEditor.movePage(grpIdFrom, grpIdTo);
            clearGroupIdsOrdered();
            dispatchUndoSnapshot(HistoryAction.SWAP_PAGES);
        }
    }

    @Override
    public void removePrjGrp(final GroupId grpId) {
        synchronized ((mModelEditor.getDocument())) {
            // DoublePage löschen
            boolean single = grpId == getGroupIdsOrdered().get(getGroupIdsOrdered().size() - 1);
            boolean current = getGrpIndex(getCurrentPrjGrpId()) == getGrpIndex(grpId);
            try {
                mModelEditor.removePage(grpId);
                clearGroupIdsOrdered();
                showPageRemovedToast();
                dispatchUndoSnapshot(HistoryAction.REMOVE_SINGLE_PAGE);

                // Removing the current group redraws in place, unless it was the last group, in
                // which case the view steps to the previous group. Removing any other group leaves
                // the position unchanged. The view matrix is reset in every case.
                if (!single && current) {
                    invalidate();
                } else if (current) {
                    gotoPrevPrjGrpId();
                }
                resetViewMatrix(false);

                mListener.onSinglePageRemoved(grpId);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the superclass undo, the button state is refreshed and the editor is pointed at the
     * document the project model now holds.
     */
    @Override
    protected void onUndone() {
        super.onUndone();
        updateLastPageButtons();
        mModelEditor.setDocument(getProject().getModel().get());
    }

    @Override
    protected void onRedone() {
        super.onRedone();
        updateLastPageButtons();
        mModelEditor.setDocument(getProject().getModel().get());
    }

    /**
     * Copies the editor's last double page and its can-add/can-remove state into the edit engine's
     * page buttons. This requires mPrjEditEngine to be built already.
     */
    private void updateLastPageButtons() {
        mPrjEditEngine.setLastPageGrpId(mModelEditor.getLastDoublePage());
        mPrjEditEngine.setBtnRemEnabled(mModelEditor.canRemovePages());
        mPrjEditEngine.setBtnAddEnabled(mModelEditor.canAddPages());
    }

    @Override
    protected List<Group> getGroupsOrdered() {
        // The group order comes from the book editor rather than the superclass.
        return mModelEditor.getGroups(true);
    }

    public void setListener(ListenerPrjEngineCtrlPhotobook mListener) {
        this.mListener = mListener;
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(final de.brilaro.cewe.applib.core.ui.UIController c,
                                                               final PRE_Cewe rdEngine,
                                                               final CWProject<ProjectDocumentBook> project) {
        return new PPE_CewePhotobook<>(c, rdEngine, project, mModelEditor);
    }

    @Override
    public PRE_Cewe createProjectRenderEngine(final de.brilaro.cewe.applib.core.ui.UIController c,
                                              final ImageController cpc) {
        return new PRE_CewePhotobook(c, cpc, mAreaHelper, mImagePreviews);
    }

    /**
     * Does nothing until the edit engine exists.
     */
    public void resizeContentIfNeeded(final float grpWidth,
                                      final float grpHeight,
                                      final Group g) {
        if (mPrjEditEngine != null) {
            mPrjEditEngine.resizeContentIfNeeded(grpWidth, grpHeight, true, g);
        }
    }

    public void computeAreaPositions(final float grpWidth,
                                     final float grpHeight,
                                     final Group g) {
        // Matrices are saved only after the positions have been computed for group g.
        if (mPrjEditEngine != null) {
            mPrjEditEngine.computeAreaPositions(grpWidth, grpHeight, g);
            mPrjEditEngine.saveMatrices(g);
        }
    }

    /**
     * After the superclass setup, the book's design style sets the global
     * DrawController.DefaultForegroundColor from the style's font color. If the color fails to
     * parse, opaque black 0xff000000 is used. If the style is not found, the trace is printed and
     * the color is left unchanged. A null style name changes nothing.
     */
    @Override
    public void setupDesignStyles() {
        super.setupDesignStyles();
        String designStyle = getData().getDesignStyle();

        if (designStyle != null) {
            try {
                DesignStyle designStylePhotobook = mController.getCEWE().getModule(CWMResources.class)
                        .getFactory().getStyleProvider().getDesignStylePhotobook(designStyle);

                int foreGroundColor;
                try {
                    foreGroundColor = Color.parseColor(designStylePhotobook.getFonts().getColor());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    foreGroundColor = 0xff000000;
                }
                DrawController.DefaultForegroundColor = foreGroundColor;
            } catch (EntityNotFoundException ex) {
                ex.printStackTrace();
            }


        }
    }

    /**
     * Until a touch engine exists, the superclass decides. With considerAreas, focus moves to the
     * area to the right of the book; otherwise the view switches to the right page.
     */
    @Override
    public boolean trySwitchToNextSubgroup(boolean direct, boolean considerAreas) {
        if (mPrjTouchEngine == null) {
            return super.trySwitchToNextSubgroup(direct, considerAreas);
        }
        if (considerAreas) {
            return mPrjTouchEngine.focusOnAreaRightOfBook(direct);
        }
        return mPrjTouchEngine.switchToRightPage(direct);
    }

    /**
     * Left-hand counterpart of trySwitchToNextSubgroup.
     */
    @Override
    public boolean trySwitchToPrevSubgroup(boolean direct, boolean considerAreas) {
        if (mPrjTouchEngine == null) {
            return super.trySwitchToPrevSubgroup(direct, considerAreas);
        }
        if (considerAreas) {
            return mPrjTouchEngine.focusOnAreaLeftOfBook(direct);
        }
        return mPrjTouchEngine.switchToLeftPage(direct);
    }

    /**
     * Always true for photobooks.
     */
    @Override
    public boolean isEmptyDoublePageAppendedAfterPageDelete() {
        return true;
    }

    @Override
    public boolean shouldShowStoryboardHints() {
        return true;
    }

    /**
     * onPageAdded and onPageRemoved are called from the background task while it holds the
     * document lock. onSinglePageRemoved is called on the thread that called removePrjGrp.
     */
    public interface ListenerPrjEngineCtrlPhotobook {

        void onPageAdded(List<GroupId> grpIds);
        void onPageRemoved(List<GroupId> grpIds);
        void onSinglePageRemoved(GroupId grpId);
    }
}
