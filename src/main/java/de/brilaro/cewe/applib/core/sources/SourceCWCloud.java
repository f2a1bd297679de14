/*
 * Plugs a remote photo cloud into the source manager and drives its sign-in, registration and
 * account flows. Login runs on a background thread: loginInternal first refreshes a token kept in
 * the auth cache, and only if there is none or the refresh fails does it call the static
 * authenticate. That method shows a login view through createUI, blocks on a future until the view
 * is submitted or dismissed, then hands the credentials to loginAndHandleError.
 * loginAndHandleError maps each failure type to a DlgType and either shows a final message or
 * calls authenticate again, so retries form a chain of nested calls that ends on success, cancel
 * or a message-only error. The static service helpers each build a Client from the static
 * mApiResource, which only the constructor sets, so an instance must exist before any of them
 * runs.
 */
package de.brilaro.cewe.applib.core.sources;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.j256.ormlite.logger.LoggerFactory;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpLogin;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpRegister;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.CMPErrType;
import de.brilaro.cewe.cmp.CMPLocale;
import de.brilaro.cewe.cmp.CMPSalutation;
import de.brilaro.cewe.cmp.CWVersion;
import de.brilaro.cewe.cmp.Client;
import de.brilaro.cewe.cmp.Service;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.cewe.cmp.exceptions.SessionRestrictedException;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.RefObject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSAuthenticationToken.AuthDataToken;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Registered with the source manager under ID; the base class obtains its data source through
 * createDataSource, and the static methods below find the registered instance again by that ID.
 */
public class SourceCWCloud extends BaseSource<DataSourceCeweMyPhotos> {

    /**
     * Lookup key passed to SM.get() and SourceManager.get() in the static helpers. When no source
     * is registered under it, those helpers return null or false without contacting the service.
     */
    public static final String ID = "SourceCWCloud";

    private Context mAppContext;

    /**
     * Chooses what createUI shows. LOGIN opens the login form. NO_HOST and WRONG_CREDENTIALS show
     * a message and then reopen the form on the same future, so the user can retry. Every other
     * value shows a message and completes the future with null, which ends the login chain.
     */
    public static enum DlgType {
        LOGIN,
        NO_HOST,
        WRONG_CREDENTIALS,
        SERVICE_UNAVAILABLE,
        API_DEACTIVATED,
        ACCOUNT_EXPIRED,
        OTHER_ERROR,
        TOO_MANY_REQUESTS,
        LOGIN_NOT_CONFIRMED,
        PASSWORD_TOO_WEAK,
        LOGIN_ALREADY_TAKEN,
        NICKNAME_ALREADY_TAKEN,
        EMAIL_INVALID
    }

    private static boolean mUseDebugLogin;
    /**
     * Static but assigned by the constructor, so the most recently constructed instance wins.
     * Every static Client-building helper reads its API key, so those helpers need a constructed
     * instance first.
     */
    private static ServiceApiResource mApiResource;


    /**
     * Calls the base constructor with the fixed source key plus the display name and icon
     * resources, then stores the API resource into the shared static field.
     */
    public SourceCWCloud(Context context, ServiceApiResource apiResource) {
        super("cwcloud", R.string.vfs_cwcloud, R.drawable.vfs_cwcloud);
        this.mAppContext = context;
        mApiResource = apiResource;
    }

    public void setIsDebug(boolean isDebug) {
        mUseDebugLogin = isDebug;
    }


    /**
     * Contract between the login flow and whatever view collects credentials. getUser and getPwd
     * are read only after the view has been handed back through the future, and setUser and setPwd
     * prefill it when the form is reopened after an error.
     */
    public interface IViewCMPLogin {
        View getView();

        String getUser();

        String getPwd();

        void setUser(String id);

        void setPwd(String pwd);

        void setBtnLoginClickListener(View.OnClickListener onClickListener);

        void setBtnRegisterClickListener(View.OnClickListener onClickListener);

        void setBtnRequestPasswordListener(View.OnClickListener onClickListener);
    }

    /**
     * Builds and shows a login view. It must eventually complete the given future, with the view
     * when the user submits or with null on cancel, because authenticate blocks on that future.
     * The returned view is then prefilled by showLoginDialog.
     */
    public interface CmpLoginCreator {
        IViewCMPLogin createView(SettableFuture<IViewCMPLogin> future);
    };

    /**
     * Called by the base class to create the wrapped data source; this class reads it back only
     * through getDataSource().
     */
    @Override
    protected DataSourceCeweMyPhotos createDataSource() {
        return new DataSourceCeweMyPhotos();
    }

    /**
     * Runs the whole login on a background executor because the interactive fallback blocks on UI
     * futures. A refreshed cached token finishes it without any dialog. Otherwise it ends in the
     * interactive login chain.
     */
    @Override
    public Task<None> loginInternal(ContextProvider contextProvider) {
        // The provider must really be this app's UIController; the cast is reused for the debug
        // flag, the dialogs and the login creator.
        final UIController controller = (UIController) contextProvider;
        final boolean isDebug = controller.isDebug();

        return Task.create(Exec.inBackground(), () -> {
            return getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
                String user = "";
                String pwd = "";
                // When the controller reports debug mode, the login form is opened prefilled with
                // fixed test values instead of empty fields.
                if (isDebug) {
                    user = "debug@mail.example";
                    pwd = "PASSWORD_PLACEHOLDER";
                }

                AuthDataToken authDataToken;
                // get() assumes the data source offers the authentication abstraction; there is no
                // fallback if it does not.
                DSAuthenticationToken dsAuthenticationToken = transaction.getAbstraction(DSAuthenticationToken.class).get();
                // A null auth cache simply means there is no stored token, so the code goes
                // straight to the interactive login.
                if (contextProvider.getAuthCache() != null)
                    authDataToken = contextProvider.getAuthCache().getAuthenticationAuthDataToken(getDataSource());
                else
                    authDataToken = null;

                // Tries to renew the cached token. On success the renewed token replaces the
                // cached one and the login returns without showing any UI.
                if (authDataToken != null) {
                    Result<AuthDataToken, DSErr> authDataTokenDSErrResult = dsAuthenticationToken.updateAuthentication(authDataToken, true);
                    if (authDataTokenDSErrResult.isOk()) {
                        if (contextProvider.getAuthCache() != null)
                            contextProvider.getAuthCache().putAuthenticationAuthDataToken(getDataSource(),
                                    authDataTokenDSErrResult.get());
                        return Result.none();
                    } else {
                        // On a failed refresh, only AuthenticationDenied clears the cached token,
                        // so the next login does not retry a rejected token. Every other error
                        // keeps the token. In both cases execution falls through to the
                        // interactive login below.
                        Lang.matchTrace(authDataTokenDSErrResult.getErr(),
                                Lang.unmatched(o -> None.NIL),
                                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {
                                    contextProvider.getAuthCache().putAuthenticationAuthDataToken(getDataSource(), null);
                                    return None.NIL;
                                }));
                    }
                }
                // Interactive fallback starting with the plain LOGIN form, with no previous error,
                // shown through the fullscreen login creator.
                return authenticate(controller, getDataSource(), DlgType.LOGIN, user, pwd, null, getFullscreenViewCmpLoginCreator((UIController) contextProvider));
            });
        });
    }


    /**
     * Signs in with an existing token object instead of a typed user and password. It sends the
     * same config keys as loginAndHandleError. Unlike that path, it does not store the resulting
     * token in the auth cache.
     */
    public Result<AuthDataToken, DSErr> authenticate(final de.brilaro.android.core.ui.lifecycle.UIController controller, final JSONObject tokens) {
        final UIController uiController = (UIController) controller;
        CWMConfiguration cwmConfiguration = uiController.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();
        //Start Oauth
        final Map<String, String> config = new HashMap<>();
        // The API key is held encrypted in the resource and decrypted each time a config or Client
        // is built.
        config.put("AUTH_API_KEY", OAuthUtils.decrypt(mApiResource.getApiKey()));
        config.put("AUTH_LOCALIZED_CLIENT_NAME", "Android MPS");
        config.put("AUTH_DEVICE_NAME", getPhoneName(controller.getContext()));
        config.put("AUTH_VERSION", CWVersion.parse(uiController.getApplication().getCEWEVersionName()).toString());
        // A missing key account entry falls back to 0, and the string concatenation turns the
        // integer into text, for example 0 becomes "0".
        config.put("AUTH_TRADING_PARTNER_ID", "" + conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
        // Tells the data source where to discover the auth endpoints; the URL comes from the
        // current photo world configuration.
        config.put(DataSourceCeweMyPhotos.AUTH_DISCOVERY_URL, cwmConfiguration.getPhotoworldConfiguration().getCWCloudUrl());

        // Runs in a transaction without isolation and returns the token result from the
        // abstraction unchanged to the caller.
        return getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
            DSAuthenticationToken dat = transaction.getAbstraction(DSAuthenticationToken.class).get();
            return dat.updateRootAuthentication(tokens, config);
        });
    }


    /**
     * Shows the dialog chosen by type, with user and pwd prefilled where a form appears, then
     * blocks until the dialog completes its future. Because the future is completed from UI
     * callbacks, this must run off the main thread, as loginInternal does. It recurses through
     * loginAndHandleError until the chain ends.
     */
    public static Result<None, DSErr> authenticate(final de.brilaro.android.core.ui.lifecycle.UIController controller, final DataSource ds, DlgType type, String user, String pwd, DSErr err, final CmpLoginCreator loginCreator) {

        CWMConfiguration cwmConfiguration = ((UIController) controller).getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();

        IViewCMPLogin userDlg = null;
        // Interruption or a failure inside the future is wrapped into a DSErr so the caller always
        // receives a Result rather than an exception.
        try {
            userDlg = createUI((UIController) controller, type, user, pwd, err, loginCreator).get();
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }

        // A null view means the user cancelled or a message-only dialog ended the flow; both are
        // reported as an Interrupted error so callers can tell them apart from a real failure.
        if (userDlg != null) {
            final IViewCMPLogin finalUserDlg = userDlg;
            return loginAndHandleError(controller, ds, finalUserDlg, loginCreator);
        } else {
            return Result.err(DSErr.auto(new Err.ErrException(new AsyncErr(AsyncErr.AsyncErrType.Interrupted), 0)));

        }
    }

    /**
     * Sends the credentials from the submitted view to the service. On success it caches the
     * token. On failure it picks a follow-up dialog from the error type. Branches that reopen the
     * form call authenticate again, so each retry nests one more authenticate and
     * loginAndHandleError pair on the stack.
     */
    public static Result<None, DSErr> loginAndHandleError(de.brilaro.android.core.ui.lifecycle.UIController controller, DataSource ds, final IViewCMPLogin finalUserDlg, final CmpLoginCreator loginCreator) {

        final UIController uiController = (UIController) controller;
        CWMConfiguration cwmConfiguration = uiController.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();

        // The config map is built inside the transaction so the device name, version and cloud URL
        // reflect their current values at the moment of the attempt.
        Result<AuthDataToken, DSErr> usernameAuthenticationDSErrResult = ds.execute(DataSource.IsolationLevel.None, transaction -> {
            DSAuthenticationToken dat = transaction.getAbstraction(DSAuthenticationToken.class).get();

            final Map<String, String> config = new HashMap<>();
            config.put("AUTH_API_KEY", OAuthUtils.decrypt(mApiResource.getApiKey()));
            config.put("AUTH_LOCALIZED_CLIENT_NAME", "Android MPS");
            config.put("AUTH_DEVICE_NAME", getPhoneName(controller.getContext()));
            config.put("AUTH_VERSION", CWVersion.parse(uiController.getApplication().getCEWEVersionName()).toString());
            config.put("AUTH_TRADING_PARTNER_ID", "" + conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
            config.put(DataSourceCeweMyPhotos.AUTH_DISCOVERY_URL, cwmConfiguration.getPhotoworldConfiguration().getCWCloudUrl());
            // The credentials are read from the view only now, after its future completed, so they
            // hold what the user submitted.
            Result<AuthDataToken, DSErr> updateAuthResult = dat.updateRootAuthentication(finalUserDlg.getUser(), finalUserDlg.getPwd(), config);
            if (updateAuthResult.isOk()) {
                // The token is cached against the data source of the source registered under ID,
                // which is not necessarily the ds argument. asNullable yields null when no source
                // is registered under that ID.
                AuthCacheProvider.AuthCache authCache = ((ContextProvider) controller).getAuthCache();
                if (authCache != null) {
                    ISourceManager.ISource source = SM.get().getSourceBySourceId(SourceCWCloud.ID).asNullable();

                    authCache.putAuthenticationAuthDataToken(source.getDataSource(), updateAuthResult.get());
                }

            }

            return updateAuthResult;
        });

        // Success drops the token type, because the caller only needs to know that the login
        // worked.
        if (usernameAuthenticationDSErrResult.isOk()) {
            return Result.none();
        } else {
            // Logs only the error type, not the credentials, before choosing how to react.
            LoggerFactory.getLogger(SourceCWCloud.class).warn("failed to authenticate, Err: " + usernameAuthenticationDSErrResult.getErr().getType());

            // A channel error is treated as no network. The NO_HOST dialog offers OK or network
            // settings, and both reopen the form with the typed values. Example: Wi-Fi off, then
            // NO_HOST, then the user enables it and taps OK, then the form reappears prefilled,
            // then submit runs loginAndHandleError again.
            if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.ChannelError) {
                // no Network? -> open NETWORK_SETTINGS
                return authenticate(controller,
                        ds,
                        DlgType.NO_HOST,
                        finalUserDlg.getUser(),
                        finalUserDlg.getPwd(),
                        usernameAuthenticationDSErrResult.getErr(),
                        loginCreator);
            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.ServiceUnavailable) {
                //is service TooManyRequest?
                if (usernameAuthenticationDSErrResult.getErr().getCauseErr().isPresent() &&
                        usernameAuthenticationDSErrResult.getErr().getCauseErr().get().getType() == DSErr.DSDownErrType.Throttle) {
                    // Only the message matters here; with this type createUI completes its future
                    // with null, and the flow ends with the Interrupted result below.
                    createUI(uiController, DlgType.TOO_MANY_REQUESTS, finalUserDlg.getUser(), finalUserDlg.getPwd(), usernameAuthenticationDSErrResult.getErr(), loginCreator);
                    return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
                }

                // Any other unavailability cause shows the generic no-servers message and ends the
                // login chain.
                createUI(uiController, DlgType.SERVICE_UNAVAILABLE, finalUserDlg.getUser(), finalUserDlg.getPwd(), usernameAuthenticationDSErrResult.getErr(), loginCreator);
                return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.UnsupportedProtocolVersion) {
                // The service rejected this client's protocol version; the user sees the
                // API-deactivated message and the login stops.
                createUI(uiController, DlgType.API_DEACTIVATED, finalUserDlg.getUser(), finalUserDlg.getPwd(), usernameAuthenticationDSErrResult.getErr(), loginCreator);
                return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.AccountExpired) {

                // Waits for the upselling dialog. Retry yields true and repeats the same
                // credentials without reopening the form. Close, or a dismissal by the user,
                // yields false and ends the chain.
                try {
                    if (createUIAccountExpired(uiController, usernameAuthenticationDSErrResult.getErr()).get()) {
                        return loginAndHandleError(controller, ds, finalUserDlg, loginCreator);
                    } else {
                        return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
                    }
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.PermissionDenied ||
                    usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.AuthenticationDenied) {
                return authenticate(controller,
                        ds,
                        DlgType.WRONG_CREDENTIALS,
                        finalUserDlg.getUser(),
                        finalUserDlg.getPwd(),
                        usernameAuthenticationDSErrResult.getErr(),
                        loginCreator);
            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.ProtocolError &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().isPresent() &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().get().getType() == CMPErrType.LoginNotConfirmed) {
                return createUIForProtocolError(uiController, finalUserDlg, usernameAuthenticationDSErrResult, DlgType.LOGIN_NOT_CONFIRMED, loginCreator);

            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.ProtocolError &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().isPresent() &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().get().getType() == CMPErrType.EmailInvalid) {
                return createUIForProtocolError(uiController, finalUserDlg, usernameAuthenticationDSErrResult, DlgType.EMAIL_INVALID, loginCreator);

            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.ProtocolError &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().isPresent() &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().get().getType() == CMPErrType.LoginAlreadyTaken) {
                return createUIForProtocolError(uiController, finalUserDlg, usernameAuthenticationDSErrResult, DlgType.LOGIN_ALREADY_TAKEN, loginCreator);

            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.ProtocolError &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().isPresent() &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().get().getType() == CMPErrType.NicknameAlreadyTaken) {
                return createUIForProtocolError(uiController, finalUserDlg, usernameAuthenticationDSErrResult, DlgType.NICKNAME_ALREADY_TAKEN, loginCreator);

            } else if (usernameAuthenticationDSErrResult.getErr().getType() == DSErr.DSErrType.ProtocolError &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().isPresent() &&
                    usernameAuthenticationDSErrResult.getErr().getCauseErr().get().getType() == CMPErrType.PasswordTooWeak) {
                return createUIForProtocolError(uiController, finalUserDlg, usernameAuthenticationDSErrResult, DlgType.PASSWORD_TOO_WEAK, loginCreator);

            } else {
                return authenticate(controller,
                        ds,
                        DlgType.OTHER_ERROR,
                        finalUserDlg.getUser(),
                        finalUserDlg.getPwd(),
                        usernameAuthenticationDSErrResult.getErr(),
                        loginCreator);
            }
        }

    }

    /**
     * Waits until the message is posted, since these types complete the future right after showing
     * it, and then always reports Interrupted so the login chain ends. A failure while waiting is
     * returned as its own DSErr instead.
     */
    @NonNull
    private static Result<None, DSErr> createUIForProtocolError(UIController controller, IViewCMPLogin finalUserDlg, Result<AuthDataToken, DSErr> usernameAuthenticationDSErrResult, DlgType dlgType, CmpLoginCreator loginCreator) {
        try {
            createUI(controller, dlgType, finalUserDlg.getUser(), finalUserDlg.getPwd(), usernameAuthenticationDSErrResult.getErr(), loginCreator).get();
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }

        return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
    }


    /**
     * Builds a readable device name for the auth and Client configuration. The Bluetooth adapter
     * name, when an adapter exists, is returned alone. Otherwise the result is the user name, or
     * an empty string, followed by a space, the manufacturer, a space and the model, for example "
     * Maker Model" when no user name is available.
     */
    public static String getPhoneName(Context context) {
        String n;
        try {
            // Any exception here is logged as a missing Bluetooth permission and the method
            // continues with the user-name path.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                return mBluetoothAdapter.getName();
            }
        } catch (Exception e) {
            Log.e(SourceCWCloud.class.getSimpleName(), "No bluetooth-permission!");
        }
        // UserManager.getUserName exists only from API 17 (JELLY_BEAN_MR1). Below that, and when
        // the call throws, the name part is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                UserManager _userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                n = _userManager.getUserName();
            } catch (Exception e) {
                n = "";
                Log.e(SourceCWCloud.class.getSimpleName(), "No MANAGE_USERS-permission!");
            }
        } else {
            n = "";
        }
        n += " " + Build.MANUFACTURER + " " + Build.MODEL;
        return n;
    }

    /**
     * Fetches the trading partner ids allowed by the cloud, blocking until the background job
     * finishes. It returns null when the source is not registered, when connecting fails with a
     * network or permission error, or when waiting is interrupted or the job fails.
     */
    public static ArrayList<Integer> getTradingPartnersList(final UIController controller) {
        if (!SM.get().getSourceBySourceId(ID).isPresent()) {
            return null;
        }
        CWMConfiguration cwmConfiguration = controller.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();
        try {
            return GCD.submit("get tradingpartners", () -> {
                // The configuration is read again inside the job, so the cloud URL is the one
                // current when the job runs.
                CWMConfiguration cwmConfiguration2 = controller.getCEWE().getModule(CWMConfiguration.class);

                String baseUrl2 = cwmConfiguration2.getPhotoworldConfiguration().getCWCloudUrl();

                // Each helper builds its own Client from the decrypted API key, a fixed client
                // name, the parsed app version, the device name and the key account id, which
                // defaults to 0.
                Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(controller.getApplication().getCEWEVersionName()), getPhoneName(controller.getContext()), conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
                Service cmpService;
                try {
                    cmpService = Service.connect(client, baseUrl2);
                    return cmpService.getTradingPartnerList();
                } catch (NetworkException | PermissionDeniedException e2) {
                    e2.printStackTrace();
                }
                return null;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get tradingPartners");
            return null;
        }
    }

    /**
     * Asks the service whether the given XTCI session is already linked to a cloud user. Every
     * failure, including an unregistered source, connection errors and interrupted waiting, is
     * reported as false.
     */
    public static boolean isUserConnectedViaXTCISession(final UIController controller, final String xtciSession) {
        if (!SM.get().getSourceBySourceId(ID).isPresent()) {
            return false;
        }
        CWMConfiguration cwmConfiguration = controller.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();
        try {
            return GCD.submit("check user connected to xtci", () -> {
                CWMConfiguration cwmConfiguration2 = controller.getCEWE().getModule(CWMConfiguration.class);

                String baseUrl2 = cwmConfiguration2.getPhotoworldConfiguration().getCWCloudUrl();

                Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(controller.getApplication().getCEWEVersionName()), getPhoneName(controller.getContext()), conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
                Service cmpService;
                try {
                    cmpService = Service.connect(client, baseUrl2);
                    return cmpService.isUserConnectedViaXTCISession(xtciSession);
                } catch (NetworkException | PermissionDeniedException e2) {
                    Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e2);
                }
                return false;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e);
            return false;
        }
    }

    /**
     * Returns a background task that resolves to the service's answer. A network or permission
     * failure resolves to ok(false) rather than an error result, so callers only need to check for
     * true.
     */
    private static Task<Boolean> resetPassword(final UIController controller, final String mail) {

        CWMConfiguration cwmConfiguration = controller.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();
        return Task.create(Exec.inBackground(), () -> {

            CWMConfiguration cwmConfiguration2 = controller.getCEWE().getModule(CWMConfiguration.class);
            String baseUrl2 = cwmConfiguration2.getPhotoworldConfiguration().getCWCloudUrl();

            Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(controller.getApplication().getCEWEVersionName()), getPhoneName(controller.getContext()), conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
            Service cmpService;
            try {
                cmpService = Service.connect(client, baseUrl2);
                return Result.ok(cmpService.resetPassword(mail));
            } catch (NetworkException | PermissionDeniedException e) {
                Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e);
            }
            return Result.ok(false);
        });
    }

    /**
     * Collects each offered locale with its salutations. The LinkedHashMap keeps the order in
     * which the service listed the locales. A locale whose salutation request fails is left out. A
     * failed locale list or connection still resolves ok, with the map filled so far, which is
     * empty in those cases.
     */
    public static Task<Map<CMPLocale, List<CMPSalutation>>> getAvailableLocales(final UIController controller) {

        CWMConfiguration cwmConfiguration = controller.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();
        return Task.create(Exec.inBackground(), () -> {
            Map<CMPLocale, List<CMPSalutation>> locales = new LinkedHashMap<>();

            CWMConfiguration cwmConfiguration2 = controller.getCEWE().getModule(CWMConfiguration.class);
            String baseUrl2 = cwmConfiguration2.getPhotoworldConfiguration().getCWCloudUrl();

            Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(controller.getApplication().getCEWEVersionName()), getPhoneName(controller.getContext()), conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
            Service cmpService;
            try {
                cmpService = Service.connect(client, baseUrl2);
                Result<List<CMPLocale>, CMPErr> localesResult = cmpService.getAvailableLocales();
                if (localesResult.isOk()) {
                    for (CMPLocale locale : localesResult.get()) {
                        Result<List<CMPSalutation>, CMPErr> result = cmpService.getSalutations(locale.getLocale());

                        if (result.isOk()) {
                            locales.put(locale, result.get());
                        }
                    }
                    return Result.ok(locales);
                }
            } catch (NetworkException | PermissionDeniedException e) {
                Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e);
            }
            return Result.ok(locales);
        });
    }

    /**
     * Returns the service's registration result directly. When connecting fails it returns a
     * CMPErr of type Network, which the register dialog maps to no specific message.
     */
    private static Task<None> register(final UIController controller, final String locale, final String salutation, final String firstName, final String lastName, final String email, final String password) {
        CWMConfiguration cwmConfiguration = controller.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();

        return Task.create(Exec.inBackground(), () -> {

            CWMConfiguration cwmConfiguration2 = controller.getCEWE().getModule(CWMConfiguration.class);
            String baseUrl2 = cwmConfiguration2.getPhotoworldConfiguration().getCWCloudUrl();

            Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(controller.getApplication().getCEWEVersionName()), getPhoneName(controller.getContext()), conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
            Service cmpService;
            try {
                cmpService = Service.connect(client, baseUrl2);
                return cmpService.register(locale, salutation, firstName, lastName, email, password);
            } catch (NetworkException | PermissionDeniedException e) {
                Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e);
            }
            return Result.err(new CMPErr(CMPErrType.Network));
        });
    }


    /**
     * Exchanges an XTCI session for the cloud's token JSON, blocking until done. It returns null
     * when the source is not registered, when the service returns an error, or on network,
     * permission or waiting failures.
     */
    public static JSONObject getCMPRefreshTokenViaXTCISession(final UIController controller, final String xtciSession) {
        if (!SM.get().getSourceBySourceId(ID).isPresent()) {
            return null;
        }
        CWMConfiguration cwmConfiguration = controller.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();
        try {
            return GCD.submit("get refresh token via xtci", () -> {
                CWMConfiguration cwmConfiguration2 = controller.getCEWE().getModule(CWMConfiguration.class);

                String baseUrl2 = cwmConfiguration2.getPhotoworldConfiguration().getCWCloudUrl();
                Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(controller.getApplication().getCEWEVersionName()), getPhoneName(controller.getContext()), conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
                Service cmpService;
                try {
                    cmpService = Service.connect(client, baseUrl2);
                    final Result<JSONObject, CMPErr> cmpRefreshTokenViaXTCISession2 = cmpService.getCMPRefreshTokenViaXTCISession(xtciSession);
                    if (cmpRefreshTokenViaXTCISession2.isOk()) {
                        return cmpRefreshTokenViaXTCISession2.get();
                    }
                } catch (NetworkException | PermissionDeniedException e2) {
                    e2.printStackTrace();
                }
                return null;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get tradingPartners");
            return null;
        }
    }

    /**
     * Uses the generic settings view supplied by the source manager library, with no
     * source-specific options.
     */
    @Override
    public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner settingsOwner) {
        return new BaseViewSettings(contextProvider, this, settingsOwner);
    }

    /**
     * Notifies the shared logout handling first, then runs the logout synchronously on the calling
     * thread and wraps the finished result in a Task. If the logout abstraction is unavailable,
     * its error is what gets logged and returned.
     */
    @Override
    public Task<None> logoutInternal(ContextProvider contextProvider) {
        Common.onSourceLogout(contextProvider, getDataSource());

        return Task.create(getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
            return transaction.getAbstraction(DSLogout.class).ifOk(logout -> logout.logout());
        }).logErr());
    }


    /**
     * Counts as online only when authentication can be confirmed and a children query on the root
     * id then succeeds. Every failure path resolves ok(false), never an error.
     */
    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authCacheProvider) {
        return Task.create(Exec.inBackground(), () -> {

            Result<None, DSErr> result = getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
                Result<DSAuthenticationToken, DSErr> dat = transaction.getAbstraction(DSAuthenticationToken.class);
                if (dat.isOk()) {
                    DSAuthenticationToken dsAuthenticationToken = transaction.getAbstraction(DSAuthenticationToken.class).get();

                    // an existing session that can still query the root counts as online
                    if (UIS_OrderSuccess.ACTIVATE_CMP_ADVERTISEMENT &&
                            getDataSource().getSession() != null &&
                            getDataSource().execute(DataSource.IsolationLevel.None, transaction1 -> {
                                DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildren.class)
                                        .create(DSQuery.ProjectionBuilder.select(DTId.class), Id.createEmpty(getDataSource().getId()));
                                return std.datasource.DS.query(getDataSource(), query, iterator -> Result.none());
                            }).isOk()) {
                        return Result.none();
                    }

                    // Otherwise the cached token is refreshed exactly as in loginInternal,
                    // including clearing it on AuthenticationDenied.
                    AuthDataToken authDataToken;
                    if (authCacheProvider.getAuthCache() != null)
                        authDataToken = authCacheProvider.getAuthCache().getAuthenticationAuthDataToken(getDataSource());
                    else
                        authDataToken = null;

                    if (authDataToken != null) {
                        Result<AuthDataToken, DSErr> authDataTokenDSErrResult = dsAuthenticationToken.updateAuthentication(authDataToken, true);
                        if (authDataTokenDSErrResult.isOk()) {
                            if (authCacheProvider.getAuthCache() != null)
                                authCacheProvider.getAuthCache().putAuthenticationAuthDataToken(getDataSource(),
                                        authDataTokenDSErrResult.get());
                            return Result.none();
                        } else {
                            Lang.matchTrace(authDataTokenDSErrResult.getErr(),
                                    Lang.unmatched(o -> None.NIL),
                                    Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {
                                        authCacheProvider.getAuthCache().putAuthenticationAuthDataToken(getDataSource(), null);
                                        return None.NIL;
                                    }));
                        }
                    }
                }

                // Reached when the abstraction is missing, no token is cached, or the refresh
                // failed; each of these makes the outer check report offline.
                return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
            });
            // Authentication alone is not trusted. The root query must also succeed before true is
            // returned, so an expired or restricted session reports false.
            if (result.isOk()) {
                Result<None, DSErr> result2 = getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
                    DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildren.class)
                            .create(DSQuery.ProjectionBuilder.select(DTId.class), Id.createEmpty(getDataSource().getId()));
                    return std.datasource.DS.query(getDataSource(), query, iterator -> Result.none());
                });
                if (result2.isOk()) {
                    return Result.ok(true);
                } else {
                    return Result.ok(false);
                }
            } else {
                return Result.ok(false);
            }
        });
    }


    @Override
    public boolean hasMetaDataAPI() {
        return true;
    }

    @Override
    public int getPreferredLocation() {
        return 3;
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * Instance entry point required by the base class; delegates to the static version so the
     * login chain can use the same dialog.
     */
    @Override
    public Task<None> reactivateExpiredAccount(ContextProvider contextProvider, Err err) {
        return sreactivateExpiredAccount(contextProvider, err);
    }

    /**
     * Returns a task completed by the upselling dialog: retry completes it with none, while close
     * or a dismissal by the user completes it with Interrupted. The dialog is posted to the UI
     * thread when the caller is elsewhere.
     */
    public static Task<None> sreactivateExpiredAccount(ContextProvider contextProvider, Err err) {
        Task.SettableTask<None> task = Task.SettableTask.create();

        UIProperties.postIfNeeded(() -> {
            showUpsellingDialog(contextProvider.getContext(), () -> {
                task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
            }, DSErr.auto(err.asException()), () -> {
                task.set(Result.none());
            });
        });

        return task;
    }

    /**
     * Shows the account-expired dialog asynchronously and returns NIL at once. The website link is
     * resolved on a background thread first, and the dialog is then built on the main thread.
     */
    private static None showUpsellingDialog(Context context, Runnable onUserCanceledRunnable, DSErr err, @Nullable Runnable onUserRestartRunnable) {

        Task<String> uriTask = Task.create(Exec.inBackground(), () -> {
            // Searches the exception's cause chain for a SessionRestrictedException, which carries
            // the server's redirect URI for this account.
            Throwable e = Objects.getInTrace(err.asException(), SessionRestrictedException.class);
            if (e != null) {
                SessionRestrictedException sre = (SessionRestrictedException) e;
                return Result.ok(sre.getRedirectUri());
            } else {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
            }
        });

        uriTask.whenDone(Exec.inMain(), result -> {
            String uri;
            if (result.isOk()) {
                uri = result.get();
            } else {
                // Without such a cause, the fallback website from string resources is used.
                uri = Uri.parse(context.getResources().getString(R.string.uri_cmp_website)).toString();
            }
            DialogBuilderMessage builder = Dlg.buildMessage(context)
                    .setMessage(TextRes.from(R.string.error_cmp_account_expired))
                    .addButtonClose(d -> {
                        d.dismiss();
                        if (onUserCanceledRunnable != null) {
                            onUserCanceledRunnable.run();
                        }
                    });


            // Retry appears only when a restart callback is given; sreactivateExpiredAccount
            // always supplies one.
            if (onUserRestartRunnable != null) {
                builder.addButton(TextRes.from(R.string.retry), d -> {
                    onUserRestartRunnable.run();
                    d.dismiss();
                });
            }

            String finalUri = uri;
            DialogMessage d = builder
                    .addButton(R.string.to_website, v -> {
                        // Opens the resolved URI in whatever app handles ACTION_VIEW for it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUri));
                        context.startActivity(browserIntent);
                    }).create().show();

            // A dismissal flagged as coming from the user counts as cancel, so the waiting task is
            // completed even when the dialog is closed without a button.
            d.setOnDismissListener((dialog, user) -> {
                if (user) {
                    if (onUserCanceledRunnable != null) {
                        onUserCanceledRunnable.run();
                    }
                }
            });
            return Result.none();
        });
        return None.NIL;
    }


    /**
     * Links the current cloud session to an XTCI session. It returns false for a null or empty
     * session id or when the source is offline, blocking on the online check. Otherwise it
     * connects and returns true. getSession().get() requires a session to exist once the source is
     * online.
     */
    public boolean connectXTCISession(final AuthCacheProvider contextProvider, final String xtciSession) throws Throwable {

        if (xtciSession == null || xtciSession.isEmpty()) {
            return false; //kein existierende session vorhanden
        } else if (!isOnline(contextProvider).await().get()) {
            return false; // offline
        } else {
            final Session session = getDataSource().getSession().get();
            session.connectXTCISession(xtciSession);
            return true;
        }
    }

    /**
     * Links only when XTCI is connected and logged in, its key account is in the cloud's trading
     * partner list, and the DM customization is off. Example: partners [3, 7] with key account 5
     * returns false without linking. A null list also returns false.
     */
    public static boolean connectToXTCI(final UIController controller) throws Throwable {

        final XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        if (xtci.isConnected() && xtci.isLoggedIn()) {
            ArrayList<Integer> tPList = getTradingPartnersList(controller);
            if (tPList == null || !tPList.contains(xtci.getClientData().getKeyaccountId())) {
                return false;
            } else {
                CWMCustomization customization = controller.getCEWE().getModule(CWMCustomization.class);
                if (customization.isCustDm()) {
                    return false;
                }
                String xtciSession = xtci.getSessionInfo().getSession();
                final SourceCWCloud source = (SourceCWCloud) SourceManager.get().getSourceBySourceId(SourceCWCloud.ID).get();
                return source.connectXTCISession(controller, xtciSession);
            }
        }
        return false;
    }

    /**
     * Fire-and-forget variant on a forked thread; any failure is only logged at debug level and
     * never reaches the caller.
     */
    public static void connectToXTCI_ff(final UIController controller) {
        Forked.fork(() -> {
            try {
                SourceCWCloud.connectToXTCI(controller);
            } catch (Throwable t) {
                Log.d(SourceCWCloud.class.getName(), "failed link xtci<->cmp", t);
            }
        });

    }

    /**
     * Adapts the reactivation task to a boolean future: true when the user chose retry, false
     * otherwise. It is completed on the main thread.
     */
    private static ListenableFuture<Boolean> createUIAccountExpired(final UIController controller, DSErr err) {
        final SettableFuture<Boolean> future = SettableFuture.create();
        sreactivateExpiredAccount(controller, err).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                future.set(true);
            } else {
                future.set(false);
            }

            return Result.none();
        });
        return future;
    }

    /**
     * Shows the dialog for type on the UI thread and returns a future for the login view.
     * Form-showing types complete it only when the user submits or cancels. Message-only types
     * complete it with null right after showing the message, without waiting for the user to close
     * it.
     */
    private static ListenableFuture<IViewCMPLogin> createUI(final UIController controller, final DlgType type, final String username, final String password, final DSErr err, final CmpLoginCreator loginCreator) {
        final SettableFuture<IViewCMPLogin> future = SettableFuture.create();
        UIProperties.postIfNeeded(() -> {

            switch (type) {
                case NO_HOST:
                    Dialog d = Dlg.buildMessage(controller.getContext())
                            .setTitle(TextRes.from(R.string.login))
                            .setMessage(TextRes.from(R.string.libcewe_error_unkownhost))
                            .addButtonOk(dialog -> {
                                dialog.dismiss();
                                showLoginDialog(controller, future, username, password, loginCreator);
                            })
                            .addButton(TextRes.from(R.string.button_opensettings), dialog -> {
                                dialog.dismiss();
                                controller.openNetworkSettings();
                                showLoginDialog(controller, future, username, password, loginCreator);
                            })
                            .create();
                    d.show();
                    break;
                case LOGIN:
                    showLoginDialog(controller, future, username, password, loginCreator);
                    break;

                case WRONG_CREDENTIALS:
                    DialogMessage dm = DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.login),
                            TextRes.from(R.string.form_login_user_password_invalid));


                    // Any dismissal of the invalid-credentials message reopens the form with the
                    // rejected values, on the same future the caller is waiting on.
                    dm.setOnDismissListener((dialog, user) ->
                            showLoginDialog(controller, future, username, password, loginCreator)
                    );
                    break;
                case SERVICE_UNAVAILABLE:
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.error_noservers_title),
                            TextRes.from(R.string.error_noservers_generic));

                    // Completing with null immediately lets the waiting thread end the login while
                    // the message is still visible.
                    future.set(null);
                    break;
                case API_DEACTIVATED:
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                            TextRes.from(R.string.error_cmp_api_deactivated));

                    future.set(null);
                    break;
                case TOO_MANY_REQUESTS:
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                            TextRes.from(R.string.error_cmp_too_many_login_requests));

                    future.set(null);
                    break;
                case LOGIN_NOT_CONFIRMED:
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                            TextRes.from(R.string.cmp_login_error_unconfirmed));

                    future.set(null);
                    break;
                case PASSWORD_TOO_WEAK:
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                            TextRes.from(R.string.cmp_password_too_short));

                    future.set(null);
                    break;
                case LOGIN_ALREADY_TAKEN:
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                            TextRes.from(R.string.cmp_login_already_taken));

                    future.set(null);
                    break;
                case NICKNAME_ALREADY_TAKEN:
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                            TextRes.from(R.string.cmp_nickname_already_taken));

                    future.set(null);
                    break;
                case EMAIL_INVALID:
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                            TextRes.from(R.string.cmp_login_error_invalid));

                    future.set(null);
                    break;
                case OTHER_ERROR:

                    // A present error is shown through the generic exception dialog; without one,
                    // a plain login-error message is used.
                    if (err != null) {
                        DefaultFutureManager.showExceptionDialog(controller, err, null, null, null);
                    } else {
                        DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                                TextRes.from(R.string.login_error));
                    }

                    future.set(null);
                    break;
                default:
                    break;
            }


        });

        return future;

    }

    /**
     * Creates a persistent fullscreen login dialog with auto-dismiss off, so it closes only when
     * the code dismisses it. Login completes the future with the view and then dismisses the
     * dialog after a short postIn delay. Back completes the future with null. Register hands the
     * same future and this creator to the register dialog.
     */
    static CmpLoginCreator getFullscreenViewCmpLoginCreator(final UIController controller) {
        return new CmpLoginCreator() {
            @Override
            public IViewCMPLogin createView(final SettableFuture<IViewCMPLogin> future) {
                // RefObjects let the anonymous view's onLogin reach the view and the dialog, which
                // exist only after the view is constructed.
                final RefObject<Dialog> dialogRefObject = new RefObject<>();
                final RefObject<IViewCMPLogin> viewLoginCmpRefObject = new RefObject<>();
                IViewCMPLogin viewLoginCmp = new ViewCmpLogin(controller.getContext()) {

                    @Override
                    protected void onLogin() {
                        // Same effect as the login button: submits the view and then closes the
                        // dialog shortly after.
                        future.set(viewLoginCmpRefObject.get());
                        controller.postIn(10, () -> dialogRefObject.get().dismiss());
                    }
                };
                viewLoginCmpRefObject.set(viewLoginCmp);
                String title = controller.getResources().getString(R.string.vfs_cwcloud);
                FullscreenDialog d = UtilDialog.createFullscreen(controller, viewLoginCmp.getView(), title)
                        .setBackButtonListener(dialog -> {
                            future.set(null);
                            dialog.dismiss();
                        }).setAutoDismiss(false).create();

                d.setPersistent(true);

                dialogRefObject.set(d);
                viewLoginCmp.setBtnLoginClickListener(view -> {
                    future.set(viewLoginCmp);
                    controller.postIn(10, () -> d.dismiss());
                });
                // The forgot-password request uses whatever is currently typed in the user field
                // as the account email.
                viewLoginCmp.setBtnRequestPasswordListener(view -> onClickForgotPassword(controller, viewLoginCmp));

                viewLoginCmp.setBtnRegisterClickListener(view -> {

                    // Because the same future is passed on, a completed registration reopens this
                    // creator's login form and the waiting authenticate stays blocked until that
                    // form is submitted.
                    showRegisterDialog(controller, future, viewLoginCmp.getUser(), viewLoginCmp.getPwd(), this);
                    controller.postIn(10, () -> d.dismiss());
                });

                d.show();
                return viewLoginCmp;
            }
        };
    };

    /**
     * Confirms first, then runs the reset request behind a non-cancelable progress dialog. A
     * success message appears only when the service returned true; a false or failed request shows
     * nothing further.
     */
    public static void onClickForgotPassword(UIController controller, IViewCMPLogin viewLoginCmp) {
        Dlg.buildMessage(controller.getContext()).setMessage(TextRes.from(R.string.forget_password_info))
                .addButton(TextRes.from(R.string.button_next), dialog -> {
                    dialog.dismiss();
                    Dlg.showTask(controller.getContext(), Optional.none(),
                            ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                            resetPassword(controller, viewLoginCmp.getUser()).whenDone(Exec.inMain(), result -> {
                                if (result.isOk() && result.get()) {

                                    Dialog dialog2 = Dlg.buildMessage(controller.getContext())
                                            .setMessage(TextRes.from(R.string.forget_password_result))
                                            .addButtonOk(d -> d.dismiss())
                                            .create();
                                    dialog2.show();
                                }
                                return Result.none();
                            }));
                }).addButtonCancel(dialog -> dialog.dismiss()).create().show();
    }

    /**
     * Uses an already embedded login view instead of a dialog. The future is completed at once
     * with that view, so a waiting authenticate continues immediately with whatever the fields
     * hold. The button listeners call resetListeners when used, so each fires only once.
     */
    public static CmpLoginCreator getProjectListCmpLogin(final UIController controller, final ViewCmpLogin viewLoginCmp) {
        return new CmpLoginCreator() {
            @Override
            public IViewCMPLogin createView(final SettableFuture<IViewCMPLogin> future) {

                viewLoginCmp.setBtnLoginClickListener(view -> {
                    future.set(viewLoginCmp);
                    viewLoginCmp.resetListeners();
                });
                viewLoginCmp.setBtnRequestPasswordListener(view -> {
                    viewLoginCmp.resetListeners();
                    SourceCWCloud.onClickForgotPassword(controller, viewLoginCmp);
                });
                // Registration from the embedded view also reuses the future and this creator, so
                // a later login goes back through createView.
                viewLoginCmp.setBtnRegisterClickListener(view -> SourceCWCloud.showRegisterDialog(controller, future, viewLoginCmp.getUser(), viewLoginCmp.getPwd(), this));

                future.set(viewLoginCmp);
                return viewLoginCmp;
            }
        };
    }

    /**
     * Lets the creator build and show the view, then prefills it with the given values. A creator
     * failure is printed and rethrown unchecked, which stops the calling UI callback.
     */
    private static void showLoginDialog(UIController controller, SettableFuture<IViewCMPLogin> future, String username, String password, CmpLoginCreator loginCreator) {
        IViewCMPLogin viewLoginCmp;
        try {
            viewLoginCmp = loginCreator.createView(future);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        viewLoginCmp.setUser((username));
        viewLoginCmp.setPwd(password);
    }

    /**
     * Opens the registration form in a wrapped fullscreen dialog, scaled by 0.8f, with email and
     * password taken from the login form. Back returns to the login form, carrying over what was
     * typed in the registration form. A successful registration does the same and closes this
     * dialog.
     */
    public static void showRegisterDialog(final UIController controller, final SettableFuture<IViewCMPLogin> future, final String username, final String password, final CmpLoginCreator loginCreator) {

        final ViewCmpRegister viewCmpRegister = new ViewCmpRegister(controller, null);
        viewCmpRegister.setEmail(username);
        viewCmpRegister.setPassword(password);
        String title = controller.getResources().getString(R.string.vfs_cwcloud);
        Dialog d = UtilDialog.createFullscreenWrapped(controller, viewCmpRegister, title, 0.8f)
                .setBackButtonListener(dialog -> {
                    showLoginDialog(controller, future, viewCmpRegister.getEmail(), viewCmpRegister.getPassword(), loginCreator);
                    dialog.dismiss();
                })
                .create();
        // Terms and privacy texts are fetched for the selected language behind a progress dialog
        // and rendered from HTML. A failed fetch shows the unknown-host message.
        viewCmpRegister.setAGBViewListener(view -> {
            Dlg.showTask(controller.getContext(), Optional.none(),
                    ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                    createTextResourceUri("termsAndConditions", viewCmpRegister.getSelectedLanguageTag(), controller).whenDone(Exec.inMain(), result -> {
                        if (result.isOk()) {
                            Dlg.showMessage(controller.getContext(), TextRes.from(Html.fromHtml(result.get())));
                        } else {
                            DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                                    TextRes.from(R.string.libcewe_error_unkownhost));
                        }
                        return Result.none();
                    }));
        });
        viewCmpRegister.setPrivacyViewListener(view -> {
            Dlg.showTask(controller.getContext(), Optional.none(),
                    ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                    createTextResourceUri("privacyPolicyMobile", viewCmpRegister.getSelectedLanguageTag(), controller).whenDone(Exec.inMain(), result -> {
                        if (result.isOk()) {
                            Dlg.showMessage(controller.getContext(), TextRes.from(Html.fromHtml(result.get())));
                        } else {
                            DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.say_error),
                                    TextRes.from(R.string.libcewe_error_unkownhost));
                        }
                        return Result.none();
                    }));
        });
        viewCmpRegister.setRegisterButtonListener(view -> {
            // Nothing is sent until the form validates; the validation rules live in the register
            // view.
            if (viewCmpRegister.formValidates()) {
                Dlg.showTask(controller.getContext(), Optional.none(),
                        ViewProgressTaskList.TaskType.NOT_CANCELABLE,
                        register(controller,
                                viewCmpRegister.getSelectedLanguageTag(),
                                viewCmpRegister.getSelectedSalutation(),
                                viewCmpRegister.getFirstName(),
                                viewCmpRegister.getLastName(),
                                viewCmpRegister.getEmail(),
                                viewCmpRegister.getPassword()).whenDone(Exec.inMain(), result -> {
                            if (result.isOk()) {
                                showLoginDialog(controller, future, viewCmpRegister.getEmail(), viewCmpRegister.getPassword(), loginCreator);
                                d.dismiss();
                            } else {
                                // Maps the service's cause error to a message type. A failure
                                // without a cause, or with an unmapped cause such as the Network
                                // error from register, leaves errorType null and shows no message.
                                DlgType errorType = null;
                                if (result.getErr().getCauseErr().isPresent()) {
                                    Err<?> err = result.getErr().getCauseErr().get();
                                    if (err.getType() == CMPErrType.LoginNotConfirmed) {
                                        errorType = DlgType.LOGIN_NOT_CONFIRMED;
                                    } else if (err.getType() == CMPErrType.PasswordTooWeak) {
                                        errorType = DlgType.PASSWORD_TOO_WEAK;
                                    } else if (err.getType() == CMPErrType.LoginAlreadyTaken) {
                                        errorType = DlgType.LOGIN_ALREADY_TAKEN;
                                    } else if (err.getType() == CMPErrType.NicknameAlreadyTaken) {
                                        errorType = DlgType.NICKNAME_ALREADY_TAKEN;
                                    } else if (err.getType() == CMPErrType.EmailInvalid) {
                                        errorType = DlgType.EMAIL_INVALID;
                                    }
                                }

                                if (errorType != null) {
                                    try {
                                        // For these message types createUI completes its future
                                        // right after showing the message, so get() does not wait
                                        // for the user. markInvalidFields then highlights the
                                        // fields that match the error.
                                        createUI(controller, errorType, viewCmpRegister.getEmail(), viewCmpRegister.getPassword(), null, loginCreator).get();
                                        viewCmpRegister.markInvalidFields(errorType);
                                    } catch (Exception e) {
                                        Log.e(SourceCWCloud.class.getSimpleName(), "Error creating error-message", e);
                                    }
                                }
                            }
                            return Result.none();
                        }));
            }
        });
        d.show();
    }

    /**
     * Resolves to the formatted text the service returns for the key and locale, which callers
     * render with Html.fromHtml. A connection failure resolves to a CMPErr of type Network.
     */
    private static Task<String> createTextResourceUri(final String key, final String locale, final UIController controller) {
        CWMConfiguration cwmConfiguration = controller.getCEWE().getModule(CWMConfiguration.class);
        TypedMap conf = cwmConfiguration.getConfiguration();

        return Task.create(Exec.inBackground(), () -> {

            CWMConfiguration cwmConfiguration2 = controller.getCEWE().getModule(CWMConfiguration.class);
            String baseUrl2 = cwmConfiguration2.getPhotoworldConfiguration().getCWCloudUrl();

            Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(controller.getApplication().getCEWEVersionName()), getPhoneName(controller.getContext()), conf.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
            Service cmpService;
            try {
                cmpService = Service.connect(client, baseUrl2);
                return cmpService.getFormattedText(key, locale);
            } catch (NetworkException | PermissionDeniedException e) {
                Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e);
            }
            return Result.err(new CMPErr(CMPErrType.Network));
        });
    };
}
