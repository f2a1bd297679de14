package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * Names the data source an error came from, for the error dialogs.
 */
public interface ISourceNameProvider {

    /** The readable name of the data source with the id, or null if unknown. */
    String getSourceName(Context context, String dataSourceId);
}
