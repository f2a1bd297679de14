package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;

/**
 * The app's dialog for progress of tasks, set on the dialog builder factory by the app's activity.
 */
public class CEWEProgressDialogBuilder extends DefaultDialogBuilderContent {
}
