package de.brilaro.android.sourcemanager;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;

/**
 * Names a data source by the name of the first registered source over it.
 */
public class DefaultSourceNameProvider implements ISourceNameProvider {

    @Override
    public String getSourceName(Context context, String dataSourceId) {
        std.Optional<ISourceManager.ISource> source = SM.get().guessSourceByDataSourceId(dataSourceId);
        return source.isPresent() ? context.getString(source.get().getResIdName()) : null;
    }
}
