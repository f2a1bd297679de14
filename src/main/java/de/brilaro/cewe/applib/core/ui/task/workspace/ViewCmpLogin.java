/*
 * Provides an abstract login form view with email and password fields, which hides and shows
 * itself above the keyboard. The layout is inflated through UIController.asyncViewInit. mLoaded is
 * then signaled, and the layout is attached on the main thread. Each credential getter and setter
 * blocks until mLoaded is signaled. The login, forgot-password and register buttons run a listener
 * set through the SourceCWCloud.IViewCMPLogin interface when one exists. Otherwise they run a
 * built-in SourceCWCloud flow guarded by mUILock. Attaching to a window or a configuration change
 * rebuilds the layout and keeps the entered values, and subclasses react to a successful built-in
 * login in onLogin.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.layouts.LayoutAboveKeyboard;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.SimpleCondition;

import std.Err;
import std.Function;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;

public abstract class ViewCmpLogin extends LayoutAboveKeyboard implements SourceCWCloud.IViewCMPLogin {
    /**
     * Blocks the credential accessors until init has assigned the input fields; reinit resets it.
     */
    private final SimpleCondition mLoaded = new SimpleCondition();
    /**
     * Signaled on the first reinit only, so later rebuilds copy the typed values instead of the
     * defaults.
     */
    private final SimpleCondition mInited = new SimpleCondition();
    /**
     * Holds the login task and its callback; it is destroyed on detach and replaced on attach.
     */
    Destroyables mDestroyables = new Destroyables();
    TextInputWithHint mEmail;
    TextInputWithHint mPassword;
    View mLoginButton;
    View mForgotPassword;
    View mRegisterButton;
    TextView mAdvertisementText;
    View.OnClickListener mOnForgotPassword = null;
    View.OnClickListener mOnLogin = null;
    View.OnClickListener mOnRegister = null;
    /**
     * Serializes the built-in login, forgot-password and register flows; tryLock makes a tap while
     * it is held do nothing.
     */
    protected FlatLock mUILock = new FlatLock();
    /**
     * True while a built-in login holds mUILock, so onDetachedFromWindow knows it must release the
     * lock.
     */
    private boolean mLoginLocked = false;

    ViewGroup mMainLayout;

    public ViewCmpLogin(@NonNull final Context context) {
        super(context);
        // Fields stay null until init runs, which is why the accessors wait on mLoaded.
        UIController.asyncViewInit(
                this::init
        );
    }

    public void init() {
        mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.form_login, null);
        mEmail = (TextInputWithHint) mMainLayout.findViewById(R.id.email);
        mPassword = (TextInputWithHint) mMainLayout.findViewById(R.id.password);
        mLoginButton = mMainLayout.findViewById(R.id.login_button);
        mForgotPassword = mMainLayout.findViewById(R.id.forgot_password);
        mMainLayout.findViewById(R.id.rememeberme).setVisibility(View.GONE);
        mAdvertisementText = (TextView) mMainLayout.findViewById(R.id.adv_text);
        mRegisterButton = mMainLayout.findViewById(R.id.register_button);


        mEmail.setInputDoneListener(view -> validateEmail());

        mPassword.setInputDoneListener(view -> validatePassword());

        // The advertisement string resource is parsed as HTML with CustomTagHandler.
        mAdvertisementText.setText(WDYHtml.fromHtml(getContext().getResources().getString(R.string.cmp_advertisement), 63, null, new CustomTagHandler()));

        mLoginButton.setOnClickListener(this::login);
        mForgotPassword.setOnClickListener(this::forgotPassword);
        mAdvertisementText.setOnClickListener(this::clickAdvertisement);
        mRegisterButton.setOnClickListener(this::clickRegister);

        // Signaled after every field and listener is set, but before the layout is attached, so
        // waiting accessors never see null fields.
        mLoaded.signal();

        // The view tree changes are posted to the main thread, and removeAllViews keeps a rebuild
        // from stacking a second form.
        main.run(() -> {
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            removeAllViews();
            addView(mMainLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            invalidate();
            forceLayout();
            invalidate();
        });

    }

    public void setUserName(final String email) {
        // Blocks without interruption until init has signaled mLoaded; the other three accessors
        // behave the same.
        mLoaded.awaitUninterruptibly();
        mEmail.setText(email);
    }

    public void setPassword(final String password) {
        mLoaded.awaitUninterruptibly();
        mPassword.setText(password);
    }

    public String getUserName() {
        mLoaded.awaitUninterruptibly();
        return mEmail.getText();
    }

    public String getPassword() {
        mLoaded.awaitUninterruptibly();
        return mPassword.getText();
    }

    protected void reinit() {
        String email;
        String password;
        // On the first run the fields get defaults, prefilled in debug builds and empty otherwise.
        if (!mInited.isSignaled()) {
            if (UIController.getInstance(getContext()).isDebug()) {
                email = "tester@mail.example";
                password = "PLACEHOLDER_PASSWORD";
            } else {
                email = "";
                password = "";
            }
            mInited.signal();
        } else {
            // Current entries are read before mLoaded.reset(), because the getters would block
            // once the flag is reset.
            email = getUserName();
            password = getPassword();
        }

        // From here the accessors block until the new init has assigned fresh fields.
        mLoaded.reset();
        removeAllViews();
        UIController.asyncViewInit(() -> {
            init();
            // Saved values are written into the new inputs on the main thread after init
            // completes.
            main.run(() -> {
                setUserName(email);
                setPassword(password);
            });
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reinit();
    }

    @Override
    public String getUser() {
        return getUserName();
    }

    @Override
    public String getPwd() {
        return getPassword();
    }

    @Override
    public void setUser(String user) {
        setUserName(user);
    }

    @Override
    public void setPwd(String pwd) {
        setPassword(pwd);
    }

    @Override
    public void setBtnRequestPasswordListener(View.OnClickListener listener) {
        mOnForgotPassword = listener;
    }

    @Override
    public void setBtnLoginClickListener(View.OnClickListener listener) {
        mOnLogin = listener;
    }

    @Override
    public void setBtnRegisterClickListener(View.OnClickListener listener) {
        mOnRegister = listener;
    }

    protected boolean validateEmail() {
        // The email is lowercased and trimmed before the regex match; on a mismatch the field
        // shows an error.
        if (!getUserName().toLowerCase().trim().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
            mEmail.setError(getContext().getString(R.string.form_register_entermail));
            return false;
        }
        return true;
    }

    protected boolean validatePassword() {
        if (mPassword.getText().isEmpty()) {
            mPassword.setError(getContext().getString(R.string.form_register_nopassword));
            return false;
        }
        return true;
    }

    public boolean formValidates() {
        // The non-short-circuit & runs both checks, so an empty email and an empty password are
        // both flagged at once.
        return validateEmail() & validatePassword();
    }

    protected abstract void onLogin();

    protected void login(View view) {
        requestFocus();
        // The token is captured now so the later completion callback can close the keyboard with
        // it.
        IBinder binder = getWindowToken();
        if (!formValidates()) return;
        // An external listener replaces the built-in login, and the keyboard closes right after it
        // is called.
        if (mOnLogin != null) {
            mOnLogin.onClick(view);
            UtilsAndroid.closeKeyboard(getContext(), binder);
        } else {
            // The built-in login runs only when the lock is free; a repeated tap during a login is
            // ignored.
            if (mUILock.tryLock()) {
                mLoginLocked = true;
                Task t = Task.create(Exec.inBackground(), () -> {
                    // Runs in the background, logging in through the data source of the registered
                    // "SourceCWCloud" source; a failure is wrapped as an AsyncErr of type Failed.
                    Result r = SourceCWCloud.loginAndHandleError(UIController.getInstance(getContext()), SM.get().getSourceBySourceId("SourceCWCloud").asNullable().getDataSource(), this, SourceCWCloud.getProjectListCmpLogin(UIController.getInstance(getContext()), this));
                    if (r.isOk()) {
                        return Result.ok(r.get());
                    } else {
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, (Err) r.getErr()));
                    }
                });
                // The task and its callback are both registered, so destroying mDestroyables
                // covers them.
                mDestroyables.addTask(t);
                mDestroyables.addTask(t.whenDone(Exec.inMain(), (Function<Result, Result>) r -> {
                    // Runs on the main thread and releases the lock for any result; onLogin and
                    // closing the keyboard happen only on success.
                    mLoginLocked = false;
                    mUILock.unlock();
                    if (r.isOk()) {
                        onLogin();
                        UtilsAndroid.closeKeyboard(getContext(), binder);
                    }
                    return r;
                }));
            }
        }
    }

    protected void forgotPassword(View view) {
        // With an invalid email the flow stops after showing a dialog.
        if (!validateEmail()) {
            DialogBuilderFactory.showMessageDialog(getContext(), TextRes.from(""), TextRes.from(R.string.cmp_login_error_invalid));
            return;
        }
        if (mOnForgotPassword != null) {
            mOnForgotPassword.onClick(view);
        } else {
            if (mUILock.tryLock()) {
                // The lock is held only while onClickForgotPassword runs.
                SourceCWCloud.onClickForgotPassword(UIController.getInstance(getContext()), this);
                mUILock.unlock();
            }
        }
    }

    protected void clickRegister(View view) {
        if (mOnRegister != null) {
            mOnRegister.onClick(view);
        } else {
            if (mUILock.tryLock()) {
                // The register dialog completes this future, and the lock stays held until
                // onFinished.
                SettableFuture<SourceCWCloud.IViewCMPLogin> future = SettableFuture.create();
                SourceCWCloud.showRegisterDialog(UIController.getInstance(getContext()), future, getUser(), getPwd(), SourceCWCloud.getProjectListCmpLogin(UIController.getInstance(getContext()), this));
                future.addCallback(new PostFutureCallback<SourceCWCloud.IViewCMPLogin>() {
                    @Override
                    protected void onCompleted(SourceCWCloud.IViewCMPLogin v) {
                        // Clearing the listeners makes the following login call take the built-in
                        // path, with this view as the clicked view.
                        resetListeners();
                        login(ViewCmpLogin.this);
                    }

                    @Override
                    public void onFinished() {
                        mUILock.unlock();
                    }
                });
            }
        }
    }

    protected void clickAdvertisement(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getContext().getResources().getString(R.string.online_projects_url)));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * With the listeners cleared, all three buttons fall back to their built-in flows.
     */
    public void resetListeners() {
        mOnLogin = null;
        mOnRegister = null;
        mOnForgotPassword = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDestroyables.destroy();
        // A login still in flight has its lock released here.
        if (mLoginLocked) {
            mLoginLocked = false;
            mUILock.unlock();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The old Destroyables was destroyed on detach, so a fresh one is needed before reinit
        // rebuilds the form.
        mDestroyables = new Destroyables();
        reinit();
    }

    @Override
    public View getView() {
        return this;
    }
}
