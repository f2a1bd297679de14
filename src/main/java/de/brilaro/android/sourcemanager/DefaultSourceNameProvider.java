package de.brilaro.android.sourcemanager;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;

/**
 * Names a data source by the name of the first registered source over it.
 */
public class DefaultSourceNameProvider implements ISourceNameProvider {

    @Override
    public String getSourceName(Context context, String dataSourceId) {
        for (ISourceManager.ISource source : SM.get().getSources()) {
            if (source.getDataSourceId().equals(dataSourceId)) {
                return context.getString(source.getResIdName());
            }
        }
        return null;
    }
}
