/*
 * Builds an error dialog on the Android main thread and picks its layout from the error it was
 * given. The setters store the title, message, throwable or Err, retry and close callbacks, and
 * flags. create() turns these into one Throwable and, when fixing is enabled, hands it to
 * Lang.matchTrace. That picks an internet, local file access, permission denied or default dialog.
 * onCreate must supply the Context before create, because every branch reads it, and each builder
 * yields at most one dialog.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.IInternetErrorCallback;
import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.ViewErrorInternet;

import io.SocketErr;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class DefaultDialogBuilderError extends AbsDefaultBuilder<DialogBuilderError, Dialog> implements DialogBuilderError, ContextContainer {
    private       Context                     mContext;
    private       Dialog                      mCreatedDialog;
    private       TextRes                     mTitle;
    private       TextRes                     mMessage;
    private       Throwable                   mThrowable;
    private       Err      <?>                mErr;
    /**
     * Read only by the default dialog. The internet dialog is always cancelable, and the
     * permission and local file dialogs never are.
     */
    private       boolean                     mIsCancelable       = true;
    private       Runnable                    mRunAgain;
    private       RunClose                    mRunClose;
    /**
     * When false, create() skips matching and always builds the default dialog with details.
     */
    private       boolean                     mIsFixingEnabled    = true;
    /**
     * Both optionals are passed on only to ViewErrorInternet, so they matter only for the internet
     * dialog.
     */
    private       Optional<ISourceNameProvider> mSourceNameProvider = Optional.none();
    private       Optional<IInternetErrorCallback> mCallback = Optional.none();

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Dialog create() {
        // A second call throws rather than building another dialog, since mCreatedDialog stays set
        // after the first.
        if (mCreatedDialog != null) {
            throw new IllegalStateException("this implementation only allows to create once");
        }
        // Views such as TextView are built below, so this must run on the main thread.
        Exec.assertMainThread();

        Throwable e = null;
        // A throwable wins over an Err when both are set. The default dialog still shows both in
        // its details.
        if (mThrowable != null) {
            e = mThrowable;
        } else if (mErr != null) {
            e = mErr.asException();
        }
        if (e != null) {
            Result<Dialog, Err> res;
            if (mIsFixingEnabled) {
                // e is assigned more than once, so a lambda can't capture it; this effectively
                // final copy lets the DSErr cases call isLocalError on it.
                final Throwable finalE = e;

                // Each case handles its own SocketErr or DSErr type. Any error that no case
                // matches falls to the unmatched branch and gets the default dialog.
                res = Lang.matchTrace(e,
                        Lang.unmatched(v -> createDefault()),
                        // case: SocketErr UnknownHost
                        Lang.is(SocketErr.class, SocketErr.SocketErrType.UnknownHost, err -> createInternetErr(err.asException())),

                        // case: DSErr internet?
                        Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, err -> {
                            // check if error occurs while local ds access
                            if (isLocalError(finalE))
                                return createLocalChannelError(err);
                            // A ChannelError from a source other than the local file system or
                            // media store is shown as a connectivity problem.
                            return createInternetErr(err.asException());
                        }),

                        Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, err -> {
                            // check if error occurs while local ds access
                            if (isLocalError(finalE))
                                return createLocalChannelError(err);
                            return createInternetErr(err.asException());
                        }),

                        Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, err -> {
                            // Permission denied gets the same dialog whether the source is local
                            // or remote.
                            return createPermissionDeniedError();
                        })
                );

            } else {
                res = createDefault();
            }
            // Every branch here returns Result.ok, so get() unwraps the dialog that was built.
            mCreatedDialog = res.get();
            return mCreatedDialog;
        }

        // Reached when neither a throwable nor an Err was set.
        mCreatedDialog = createDefault().get();
        return mCreatedDialog;
    }

    /**
     * Uses the caller's message if there is one, and otherwise a generic report string. Details
     * are always requested.
     */
    private Result<Dialog, Err> createDefault() {
        CharSequence message;
        if (mMessage != null) {
            message = mMessage.getText(getContext());
        } else {
            message = getContext().getText(R.string.libwdy1_CrashHandler_yourReport);
        }
        return create(message, true);
    }

    /**
     * True only when the DSErr found in the trace names its data source as "local-fs" or
     * "mediastore". A missing id, or a trace with no DSErr, counts as not local.
     */
    private boolean isLocalError(final Throwable e) {
        return Lang.matchTrace(e,
                Lang.unmatched(o -> false),
                Lang.is(DSErr.class, err -> {
                    if (!err.getDataSourceId().isPresent())
                        return false;
                    return err.getDataSourceId().get().equals("local-fs") || err.getDataSourceId().get().equals("mediastore");
                })
        );
    }

    /**
     * Ignores mIsCancelable and mMessage and shows ViewErrorInternet as the body. It adds an open
     * settings button and, if set, a retry button.
     */
    private Result<Dialog, Err> createInternetErr(final Throwable e) {
        DialogBuilderContent dlg = DialogBuilderFactory.getInstance().newDialogBuilderContent(getContext());
        dlg.setCancelable(true);
        dlg.setTitle(TextRes.from(R.string.error_nointernet_title));
        dlg.setContent(new ViewErrorInternet(getContext(), e, mSourceNameProvider, mCallback));
        dlg.addButton(TextRes.from(R.string.button_opensettings), new OnClickListener() {
            @Override
            public void onClick(Dialog dlg) {
                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // Starting an activity from a Context that may not be an Activity needs
                // FLAG_ACTIVITY_NEW_TASK. The button does not dismiss the dialog.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
        });

        if (mRunAgain != null) {
            dlg.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dlg) {
                    // The dialog is dismissed first so it is gone before the retry callback runs.
                    dlg.dismiss();
                    mRunAgain.run();
                }
            });
        }

        Dialog ret = dlg.create();
        // mRunClose receives true only when the user closed the dialog. A dismiss that comes from
        // the retry button passes closedByUser as false in that case, so close is not reported.
        ret.setOnDismissListener((dialog, closedByUser) -> {
            if (closedByUser) {
                if (mRunClose != null) {
                    mRunClose.run(true);
                }
            }
        });
        return Result.ok(ret);
    }

    /**
     * The dialog can't be cancelled, so it closes only through OK, which reports close with true,
     * or through retry.
     */
    private Result<Dialog, Err> createPermissionDeniedError() {
        DefaultDialogBuilderMessage builder = new DefaultDialogBuilderMessage();
        builder.onCreate(getContext());
        builder.setCancelable(false);
        builder.setMessage(R.string.error_permission_denied_generic);
        builder.addButtonOk(new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                if (mRunClose != null) {
                    mRunClose.run(true);
                }
                dialog.dismiss();
            }
        });
        if (mRunAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    mRunAgain.run();
                }
            });
        }
        return Result.ok(builder.create());
    }

    private Result<Dialog, Err> createLocalChannelError(DSErr err) {
        DefaultDialogBuilderMessage builder = new DefaultDialogBuilderMessage();
        builder.onCreate(getContext());
        builder.setCancelable(false);

        String text;
        // Picks the file name for the message. If the path is present, its name is used; if only
        // the id is present, its last segment is used. With a null error or neither value, the
        // resource is formatted with no argument.
        if (err == null || (!err.getId().isPresent() && !err.getPath().isPresent())) {
            text = getContext().getString(R.string.error_file_access_failed);
        } else {
            if (err.getPath().isPresent()) {
                text = getContext().getString(R.string.error_file_access_failed, err.getPath().get().getName());
            } else {
                text = getContext().getString(R.string.error_file_access_failed, err.getId().get().getLastSegment());
            }
        }

        builder.setTitle(R.string.error_file_access_failed_title);
        builder.setMessage(text);
        builder.addButtonOk(new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                if (mRunClose != null) {
                    mRunClose.run(true);
                }
                dialog.dismiss();
            }
        });
        if (mRunAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    mRunAgain.run();
                }
            });
        }
        return Result.ok(builder.create());
    }

    /**
     * Builds the generic dialog: the message is wrapped in big HTML, then detail lines are
     * appended and parsed with Html.fromHtml. For example, message "Failed" with an IOException
     * gives "<big>Failed</big><br>java.io.IOException".
     */
    private Result<Dialog, Err> create(CharSequence message, boolean showDetails) {
        DefaultDialogBuilderContent dlg = new DefaultDialogBuilderContent();
        dlg.onCreate(getContext());
        dlg.setCancelable(mIsCancelable);
        if (mTitle != null) {
            dlg.setTitle(mTitle);
        }
        // body
        CharSequence text = "<big>" + message + "</big>";
        if (showDetails) {
            if (mThrowable != null) {
                text = text + "<br>" + mThrowable.toString();
                // The stack trace is printed each time details are built, as a log side effect of
                // the dialog.
                mThrowable.printStackTrace();
            }
            if (mErr != null) {
                // The Err is printed in compact HTML so it can be joined to the HTML body.
                text = text + "<br>" + Err.ErrFormatter.CompactHtml.format(mErr);
                mErr.print();
            }

            // Detail lines such as exception text can be long, so the content scrolls sideways
            // instead of wrapping.
            dlg.enableScrollViewHorizontal();
        }

        TextView tv = new TextView(getContext());
        tv.setText(Html.fromHtml(text.toString()));
        dlg.setContent(tv);
        // buttons
        dlg.addButtonOk(new OnClickListener() {
            @Override
            public void onClick(Dialog d) {
                if (mRunClose != null) {
                    // Unlike the other dialogs' OK buttons, this one reports close with false.
                    mRunClose.run(false);
                }
                d.dismiss();
            }
        });

        return Result.ok(dlg.create());
    }

    /**
     * Every setter only stores its value and returns this for chaining; nothing is checked until
     * create().
     */
    @Override
    public DefaultDialogBuilderError setCancelable(boolean cancelable) {
        mIsCancelable = cancelable;
        return this;
    }

    @Override
    public DialogBuilderError setTitle(TextRes res) {
        mTitle = res;
        return this;
    }

    @Override
    public DialogBuilderError setSourceNameProvider(Optional<ISourceNameProvider> provider) {
        mSourceNameProvider = provider;
        return this;
    }

    @Override
    public DialogBuilderError setInternetErrorCallback(Optional<IInternetErrorCallback> callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public DialogBuilderError setMessage(TextRes res) {
        mMessage = res;
        return this;
    }

    /**
     * Used for the dialog choice only when no throwable is set, but shown in the default dialog's
     * details either way.
     */
    @Override
    public DialogBuilderError setError(Err <?>err) {
        mErr = err;
        return this;
    }

    @Override
    public DefaultDialogBuilderError setThrowable(Throwable throwable) {
        mThrowable = throwable;
        return this;
    }

    /**
     * With null, no dialog gets a retry button.
     */
    @Override
    public DialogBuilderError setRetry(Runnable runAgain) {
        mRunAgain = runAgain;
        return this;
    }

    /**
     * Called with true or false depending on the dialog and button, as noted on each OK handler.
     */
    @Override
    public DialogBuilderError setClose(RunClose runClose) {
        mRunClose = runClose;
        return this;
    }

    @Override
    public DialogBuilderError setFixEnabled(boolean enabled) {
        mIsFixingEnabled = enabled;
        return this;
    }
}
