package de.brilaro.android.sourcemanager;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import std.Optional;
import std.Result;
import std.concurrent.Exec;

/**
 * The settings row of a source: its name and a button logging in or out, as the source's state
 * says. When the login state changed, the settings owner is told.
 */
public class BaseViewSettings extends LinearLayout {

    private final ContextProvider mContextProvider;
    private final ISourceManager.ISource mSource;
    private final ISourceManager.SettingsOwner mOwner;
    private final Button mButton;

    public BaseViewSettings(ContextProvider contextProvider, ISourceManager.ISource source, ISourceManager.SettingsOwner owner) {
        super(contextProvider.getContext());
        mContextProvider = contextProvider;
        mSource = source;
        mOwner = owner;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = UIProperties.GetPadding();
        setPadding(pad, pad, pad, pad);
        TextView name = new TextView(getContext());
        name.setText(source.getResIdName());
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mButton = new Button(getContext());
        mButton.setEnabled(false);
        addView(mButton);
        refresh();
    }

    private void refresh() {
        mSource.isOnline(mContextProvider).whenDone(Exec.inMain(), r -> {
            boolean online = r.isOk() && Boolean.TRUE.equals(r.get());
            mButton.setText(online ? R.string.sourcesettings_logout : R.string.sourcesettings_login);
            mButton.setEnabled(true);
            mButton.setOnClickListener(v -> {
                mButton.setEnabled(false);
                (online ? mSource.logout(mContextProvider) : mSource.login(mContextProvider)).whenDone(Exec.inMain(), done -> {
                    if (done.hasErr()) {
                        Dlg.fixShowError(getContext(), done.getErr(), Optional.some(new DefaultSourceNameProvider()));
                    } else if (mOwner != null) {
                        mOwner.onSettingsDone();
                    }
                    refresh();
                    return Result.none();
                });
            });
            return Result.none();
        });
    }
}
