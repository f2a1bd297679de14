package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;

/**
 * The dialog listing running tasks with their progress.
 */
public interface DialogTaskProgress extends Dialog {

    ViewProgressTaskList getCurrentView();
}
