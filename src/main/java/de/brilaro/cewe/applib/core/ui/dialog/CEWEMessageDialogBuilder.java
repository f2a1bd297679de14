package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderMessage;

/**
 * The app's dialog for messages, set on the dialog builder factory by the app's activity.
 */
public class CEWEMessageDialogBuilder extends DefaultDialogBuilderMessage {
}
