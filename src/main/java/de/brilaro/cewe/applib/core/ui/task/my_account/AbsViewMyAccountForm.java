package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;

/**
 * A page of my account: a title, the fields of the subclass and a button that sends them to the
 * ordering server; onSuccess or onError follows.
 */
abstract class AbsViewMyAccountForm extends LinearLayout {
    protected final UIController mController;
    protected final XTCIService mService;
    protected final ButtonWithLoadingIndicator mSave;
    private final Runnable mOnError;
    private final Runnable mOnSuccess;

    AbsViewMyAccountForm(UIController controller, XTCIService service, int title, int button,
                         Runnable onError, Runnable onSuccess) {
        super(controller.getContext());
        mController = controller;
        mService = service;
        mOnError = onError;
        mOnSuccess = onSuccess;
        setOrientation(VERTICAL);
        int m = UIProperties.GetMargin() * 2;
        setPadding(m, m, m, m);
        TextView t = new TextView(getContext());
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        t.setText(title);
        addView(t);
        mSave = new ButtonWithLoadingIndicator(getContext());
        mSave.setText(getContext().getString(button));
        mSave.setOnClickListener(v -> submit());
    }

    /**
     * Adds the save button below the fields the subclass added.
     */
    protected void addSaveButton() {
        addView(mSave);
    }

    /**
     * @return the server call for the current input, or null when the input is not valid
     */
    protected abstract ListenableFuture<?> createRequest();

    private void submit() {
        ListenableFuture<?> request = createRequest();
        if (request == null) {
            return;
        }
        mSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
        run(request, r -> {
            mSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
            if (mOnSuccess != null) {
                mOnSuccess.run();
            }
        }, true);
    }

    interface Done<V> {
        void done(V result);
    }

    /**
     * Runs the future through the controller and hands its result over on the main thread; a
     * failure shows an error dialog, then onError.
     */
    protected <V> void run(ListenableFuture<V> future, Done<V> onDone, boolean reportError) {
        // the future manager shows the error dialog; without reportError the failure is intercepted unseen
        mController.getFutureManager().prepare(future).setThrowableInterceptor((f, t) -> !reportError).attach().addCallback(new PostFutureCallback<V>() {
            @Override
            protected void onCompleted(V result) {
                onDone.done(result);
            }

            @Override
            protected void onFailed(Throwable e) {
                mSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                if (reportError && mOnError != null) {
                    mOnError.run();
                }
            }
        });
    }
}
