package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.R;
import std.Lang;
import std.Optional;
import std.datasource.DSErr;

/**
 * Body of the no-internet dialog: names the unreachable source (when the error tells it and a
 * name provider knows it) and offers a retry through the callback.
 */
public class ViewErrorInternet extends LinearLayout {

    public ViewErrorInternet(Context context, Throwable error, Optional<ISourceNameProvider> sourceNameProvider,
                             Optional<IInternetErrorCallback> callback) {
        super(context);
        setOrientation(VERTICAL);
        String source = null;
        if (sourceNameProvider != null && sourceNameProvider.isPresent()) {
            DSErr dsErr = Lang.matchTrace(error, Lang.unmatched(o -> (DSErr) null), Lang.is(DSErr.class, e -> e));
            if (dsErr != null && dsErr.getDataSourceId().isPresent()) {
                source = sourceNameProvider.get().getSourceName(context, dsErr.getDataSourceId().get());
            }
        }
        TextView text = new TextView(context);
        text.setText(context.getString(R.string.error_nointernet_message, source != null ? source : "The server"));
        addView(text);
        if (callback != null && callback.isPresent()) {
            Button retry = new Button(context);
            retry.setText(R.string.retry);
            retry.setOnClickListener(v -> callback.get().onRetry());
            addView(retry);
        }
    }
}
