/*
 * Shows the workspace's projects as a vertical scrolling list, opens a fullscreen details dialog
 * on tap and, on long press while the workspace's action mode is active, switches to
 * multi-selection with a delete action. The constructor wires the tap and long-press listeners.
 * enterMultiSelection sets the adapter mode, the selection handler and the action bar, and
 * clearSelection undoes all of it. clearSelection also runs before details open and when action
 * mode is destroyed. Deletion turns each selected value into a project id string through
 * findProjectIdByAnyId and deletes the projects in a background task shown with a progress dialog.
 * getViewKind picks one of three details views from the project's health status and its last
 * recorded failure.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.core.lang.RefObject;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class ProjectScrollView extends MVW_ScrollListVert implements ProjectScrollViewFactory.AbsProjectScrollView {

    private final UIController mController;
    private final ViewWorkspace mViewWorkspace;
    private final ServiceProjects mServiceProjects;

    public ProjectScrollView(UIController controller, ViewWorkspace viewWorkspace, ServiceProjects serviceProjects) {
        super(controller.getContext());
        mController = controller;
        mViewWorkspace = viewWorkspace;
        mServiceProjects = serviceProjects;
        // Keeps up to 100 item views in the recycler.
        getModview().setNumberOfViewsToKeepInRecycler(100);

        // register click listeners on items
        setChildrenClickable(true);
        // While multi-selection is on, taps do nothing here, so a tap cannot open details in the
        // middle of a selection.
        getClickedHandler().registerListner((view, position) -> {
            if (!isChildrenMultiSelectableEnabled()) {
                openProjectDetails(view, position);
            }
        });

        setChildrenLongPressable(true);

        // A long press does something only when the workspace reports an active action mode and
        // multi-selection is not already on.
        getLongPressedHandler().registerListner((view, position) -> {
            if (mViewWorkspace.isActionModeActive()) {
                if (!isChildrenMultiSelectableEnabled()) {
                    enterMultiSelection(view);
                }
            }
        });
    }

    private void exitMultiSelection() {
        mController.getActionbarConfigurator().finishActionMode();
    }

    private void enterMultiSelection(View view) {
        // The adapter mode change is posted to run later on the view's queue, while the selectable
        // flag and the first selection below take effect at once.
        post(() -> getAdapter().setProjectViewModelMode(ViewModel.ViewModelMode.MULTISELECT));
        setChildrenMultiSelectable(true);
        MCSHMultiSelected handler = getMultiSelectedHandler();
        // The long-pressed item is selected first, by its view id, so the selection is not empty
        // when the action bar title is computed below.
        handler.selectByItemId(view.getId());
        handler.setClickMode(MCSHMultiSelected.ClickMode.DESELECT);

        handler.registerListner(new MCSHMultiSelected.MCSHSelectedListener() {
            @Override
            public void onSelectionChanged(View view, int position, boolean selected) {
                // An empty selection ends action mode. Otherwise the title is refreshed, and the
                // count is passed both as the plural quantity and as the format argument, so with
                // 3 selected items both are 3.
                if (mViewWorkspace.isActionModeActive()) {
                    if (handler.getSelectedItems().isEmpty()) {
                        exitMultiSelection();
                    } else {
                        mController
                                .getActionbarConfigurator()
                                .setTitleActionMode(getResources()
                                        .getQuantityString(R.plurals.pm_msg_selected,
                                                handler.getSelectedItems().size(),
                                                handler.getSelectedItems().size()));
                        mController.getActionbarConfigurator().apply();
                    }
                }
            }

            @Override
            public void onClickedSelected(View view, int position) {
            }
        });

        // Configures the action bar in steps: menu, title, delete action, then the destroy and
        // create listeners. Nothing shows until apply() at the end.
        mController.getActionbarConfigurator().setActionMode(R.menu.workspace);
        mController
                .getActionbarConfigurator()
                .setTitleActionMode(getContext().getResources()
                        .getQuantityString(R.plurals.pm_msg_selected, handler.getSelectedItems().size(),
                                handler.getSelectedItems().size()));
        mController.getActionbarConfigurator().addAction(R.id.action_delete, item -> deleteSelectedProjects());

        // Leaving action mode by any route resets the list through clearSelection.
        mController.getActionbarConfigurator().setListenerOnDestroyActionMode(mode -> clearSelection());

        // On creation the title is computed again from the handler's current selection, and the
        // delete item is made visible.
        mController.getActionbarConfigurator().setListenerOnCreateActionMode((mode, menu) -> {
            mode.setTitle(getContext().getResources()
                    .getQuantityString(R.plurals.pm_msg_selected, getMultiSelectedHandler().getSelectedItems().size(),
                            getMultiSelectedHandler().getSelectedItems()
                                    .size()));

            menu.findItem(R.id.action_delete)
                    .setVisible(true);
        });

        mController.getActionbarConfigurator().apply();
    }

    private void openProjectDetails(View view, int position) {
        // Any open selection is cleared before details are shown.
        clearSelection();
        final DTO dtProject = getAdapter().getItem(position).getDTO();
        if (view instanceof ViewProject) {
            // The details views are built before the dialog exists, so they close it through this
            // reference. It is filled only just before dialog.show(), so parentCloseView must not
            // run before that.
            final RefObject<Dialog> dialogRef = new RefObject<>();
            ViewProjectDetails projectDetails;
            // The three cases differ only in the details class. Each gets the same controller,
            // service, analytics instance and warner info from the tapped view.
            switch (getViewKind(dtProject)) {
                case NORMAL:
                    projectDetails =
                            new ViewProjectDetails(mController, mServiceProjects, mController.getCEWE()
                                    .getModule(CWMAnalytics.class).getAnalytics(),
                                    ((ViewProject) view).getMobileWarnerInfoProvider()) {
                                @Override
                                public void parentCloseView() {
                                    dialogRef.get().dismiss();
                                }
                            };
                    break;
                case RETRY:
                    projectDetails =
                            new ViewProjectDetailsError(mController, mServiceProjects, mController.getCEWE()
                                    .getModule(CWMAnalytics.class).getAnalytics(),
                                    ((ViewProject) view).getMobileWarnerInfoProvider()) {
                                @Override
                                public void parentCloseView() {
                                    dialogRef.get().dismiss();
                                }
                            };
                    break;
                case BROKEN:
                    projectDetails =
                            new ViewProjectDetailsDamaged(mController, mServiceProjects, mController.getCEWE()
                                    .getModule(CWMAnalytics.class).getAnalytics(),
                                    ((ViewProject) view).getMobileWarnerInfoProvider()) {
                                @Override
                                public void parentCloseView() {
                                    dialogRef.get().dismiss();
                                }
                            };
                    break;
                // Cannot be reached with the three enum values, but it leaves projectDetails
                // definitely assigned after the switch.
                default:
                    throw new Panic();
            }
            // show the project details in a fullscreen dialog; the back button does nothing
            projectDetails.setProject(dtProject);
            String title = getContext().getResources().getString(R.string.project_details);
            Dialog dialog =
                    UtilDialog.createFullscreen(mController, projectDetails, title)
                            .setCancelButtonVisible(true)
                            .setBackButtonListener(d -> {
                            })
                            .create();
            dialogRef.set(dialog);
            dialog.show();
        }

    }

    /**
     * Asks for confirmation and deletes all selected projects
     */
    private void deleteSelectedProjects() {
        // Without a selection handler there is nothing to delete, so the error is logged and no
        // dialog appears.
        if (getMultiSelectedHandler() == null) {
            LoggerFactory.getLogger(this.getClass()).error("MultiselectHandler is null in Workspace! How can this " +
                    "happen?");
            return;
        }

        // The values are Integers that findProjectIdByAnyId reads either as adapter positions or
        // as item ids.
        final List<Integer> selectedItems = getMultiSelectedHandler().getSelectedItems();

        String msg =
                getContext().getResources().getQuantityString(R.plurals.pm_msg_reallydelete_multi,
                        selectedItems.size(),
                        selectedItems.size());

        // "No" only dismisses the dialog. "Yes" dismisses it and starts the deletion task.
        DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(msg), Dialog::dismiss, dialog -> {
            dialog.dismiss();
            // Progress is the share of items processed so far: with 4 items it publishes 0, 0.25,
            // 0.5, 0.75 and 1.0. With an empty list only 0 is published.
            TaskWithProgress<None, Float> task = TaskWithProgress.create(Exec.inBackground(), Float.class, ctx -> {
                ctx.publishProgress(0f);
                int i = 0;
                for (int anyId : selectedItems) {
                    String id = findProjectIdByAnyId(anyId);
                    mServiceProjects.delete(id, false);

                    i++;
                    ctx.publishProgress(((float) i) / selectedItems.size());
                }
                return Result.none();
            });

            // The progress dialog cannot be cancelled, so the loop always runs over every selected
            // item.
            Dlg.showTaskWithProgress(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
        });

        // Runs as soon as the confirmation dialog is shown, before the user answers.
        clearSelection();
    }

    /**
     * Selects which details view openProjectDetails builds.
     */
    private enum ProjectViewKind {
        NORMAL,
        RETRY,
        BROKEN,
    }

    /**
     * Determines which details view fits the project: damaged, failed before or normal
     */
    private ProjectViewKind getViewKind(DTO dtProject) {
        // A missing health status reads as null. DAMAGED takes precedence over any recorded
        // failure.
        final DTProjectHealthStatus.ProjectHealthStatus health =
                dtProject.get(DTProjectHealthStatus.class, null);
        if (health == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
            return ProjectViewKind.BROKEN;
        }

        // The id must be present. Its last segment is the key used to look up the last failure.
        Id id = dtProject.get(DTId.class).assertOk().get();
        Optional<?> lastFailure = mServiceProjects.getLastFailure(id.getLastSegment());
        if (lastFailure.isPresent()) {
            return ProjectViewKind.RETRY;
        }

        return ProjectViewKind.NORMAL;
    }

    /**
     * Resolves a selection value to a project id string. A value inside 0..count-1 is always taken
     * as a position. Any other value, negatives included, is matched against getItemId. Items of
     * view type 1 give their first id segment and all other items their last segment. For example,
     * with 5 items, 2 means position 2, while 1000 triggers a scan for the item whose id is 1000.
     * If no item matches, it panics.
     */
    private String findProjectIdByAnyId(long anyId) {
        if (anyId >= 0 && anyId < getAdapter().getCount()) {
            if (getAdapter().getItemViewType((int) anyId) == 1) {
                return getAdapter().getItem((int) anyId).getDTO().get(DTId.class).assertOk().get().getSegment(0);
            } else {
                return getAdapter().getItem((int) anyId).getDTO().get(DTId.class).assertOk().get().getLastSegment();
            }
        }

        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (getAdapter().getItemId(i) == anyId) {
                if (getAdapter().getItemViewType(i) == 1) {
                    return getAdapter().getItem(i).getDTO().get(DTId.class).assertOk().get().getSegment(0);
                } else {
                    return getAdapter().getItem(i).getDTO().get(DTId.class).assertOk().get().getLastSegment();
                }
            }
        }

        throw new Panic("cannot find id " + anyId);
    }

    @Override
    public AdapterProjects getAdapter() {
        // The cast requires that the adapter set on this list is an AdapterProjects.
        return (AdapterProjects) super.getAdapter();
    }

    @Override
    protected boolean shouldStartDrag(MotionEvent ev) {
        // Dragging of list items is turned off.
        return false;
    }

    @Override
    public void clearSelection() {
        // The action mode listeners are removed before action mode is finished, so finishing
        // cannot call back into clearSelection through the destroy listener set in
        // enterMultiSelection.
        mController.getActionbarConfigurator().setListenerOnCreateActionMode(null);
        mController.getActionbarConfigurator().setListenerOnDestroyActionMode(null);
        mController.getActionbarConfigurator().finishActionMode();

        if (getPressedView() != null) {
            getPressedView().setPressed(false);
        }

        // The selection handler may be null, for example before any selection was made.
        if (getMultiSelectedHandler() != null) {
            getMultiSelectedHandler().clearAllStates();
            getMultiSelectedHandler().clearListener();
        }

        setChildrenMultiSelectable(false);
        getAdapter().setProjectViewModelMode(ViewModel.ViewModelMode.NORMAL);

        // If the workspace's action mode is still active, its own action bar setup is restored in
        // place of the selection menu.
        if (mViewWorkspace.isActionModeActive()) {
            mViewWorkspace.setupActionBar();
        }
    }

}
