package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;

/**
 * The app's dialog for errors, set on the dialog builder factory by the app's activity.
 */
public class CEWEErrorDialogBuilder extends DefaultDialogBuilderError {
}
