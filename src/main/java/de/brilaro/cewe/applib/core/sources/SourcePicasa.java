/*
 * Connects a photo data source to a Google account through OAuth2 using the authorization-code
 * flow. authenticateInternal builds the client from the decrypted API resource values. It then
 * picks an account through Google Sign-In, or through the system account chooser when Play
 * Services are unavailable. Next it asks GoogleAuthUtil for a one-time server auth code for that
 * client and hands the code to oauthFinish inside a localhost URL. The account and code steps
 * block on launched activities, so the whole chain must run off the UI thread. User cancellation
 * becomes an interrupted DSErr, while an unregistered OAuth client propagates as the unchecked
 * InvalidClientException.
 */
package de.brilaro.cewe.applib.core.sources;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.OAuth2Source;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.picasa.DataSourcePicasa;
import de.brilaro.picasa.PicasaClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.None;
import std.Panic;
import std.Result;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

public class SourcePicasa extends OAuth2Source<DataSourcePicasa> {
  public static final String ID = "SourcePicasa";
  /**
   * Distinct request codes passed to UtilsAndroid.waitForActivity for the three activities this
   * source launches: sign-in, account chooser and permission recovery.
   */
  public static final int REQUEST_SIGN_IN = 9001;
  public static final int REQUEST_ACCOUNT_PICKER = 9002;
  public static final int REQUEST_PERMISSIONS = 9003;
  protected Context mContext;
  /**
   * JSON read by getDebugToken, holding a refresh token, the Bearer token type, an access token
   * and an expires_in of 3600.
   */
  private static final String TOKEN = "{'refresh_token':'REFRESH_TOKEN_PLACEHOLDER','tokenType':'Bearer','accessToken':'ACCESS_TOKEN_PLACEHOLDER','expires_in':'3600'}";
  /**
   * Supplies the encrypted client id and secret plus the special URI that getClient turns into an
   * OAuth2 client.
   */
  private ServiceApiResource mApiResource;
  public SourcePicasa(Context mContext, ServiceApiResource apiResource) {
    super("picasa", R.string.vfs_picasa, R.drawable.vfs_picasa);
    this.mContext = mContext;
    mApiResource = apiResource;
  }

  /**
   * Builds the client for the given flow with a scope parameter for read access; key and secret
   * are decrypted again on every call, and a malformed special URI cannot be recovered from, so it
   * is raised as a Panic.
   */
  @Override
  protected DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow type) {
    try {
      Map<String, String> additionalParameters = new TreeMap<String, String>();
      additionalParameters.put("scope",PicasaClient.Scope.PICASA_READ.getId());
      String clientId = OAuthUtils.decrypt(mApiResource.getApiKey());
      String secret = OAuthUtils.decrypt(mApiResource.getApiSecret());
      return new DSAuthenticationOAuth2.Client(type, clientId, secret, new URL(mApiResource.getSpecialUri()), additionalParameters);
    } catch (MalformedURLException e) {
      throw new Panic(e);
    }
  }

  protected static URL createAuthCodeURL(String authCode) {
    try {
      return new URL("http://localhost?code=" + authCode);
    } catch (MalformedURLException e) {
      throw new Panic("broken auth url", e);
    }
  }

  /**
   * Must be called on background thread.
   *
   * @return The e-mail of the selected account.
   * @throws InterruptedException if the dialog was canceled or another error was related to user input.
   */
  protected String getLoginNameByGoogleSignIn(Context context) throws InterruptedException, InvalidClientException, ActivityLaunchFailedException {
    // Asks for the picasaweb data scope and the e-mail, because the e-mail of the returned account
    // becomes the account name used by getAccount.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestScopes(new Scope("https://picasaweb.google.com/data"))
        .requestEmail()
        .build();
    GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);

    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
    try {
      // Blocks until the sign-in activity returns its result intent; a failed or canceled launch
      // raises ActivityLaunchFailedException, whose data still holds the sign-in result.
      Intent intent = UtilsAndroid.waitForActivity(context, signInIntent, REQUEST_SIGN_IN);
      // sign out, so the account has to be chosen again on the next login
      mGoogleSignInClient.signOut();

      com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
      // getResult throws instead of returning null when the sign-in task failed.
      GoogleSignInAccount account = task.getResult();
      return account.getEmail();
    } catch (ActivityLaunchFailedException e) {
      // Reads the sign-in status from the failed launch's data: DEVELOPER_ERROR is reported as
      // InvalidClientException, and any other failure is rethrown unchanged.
      com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(e.getData());
      ApiException exception = (ApiException) task.getException();
      if (exception != null && exception.getStatusCode() == GoogleSignInStatusCodes.DEVELOPER_ERROR) {
        throw new InvalidClientException("Android OAuth Client is not registered at console.developers.google.com", e);
      }
      throw e;
    }
  }

  /**
   * Must be called on background thread.
   *
   * @return The selected account name.
   * @throws InterruptedException if the dialog was canceled or another error was related to user input.
   */
  protected String getLoginNameByAccountPicker(Context context) throws InterruptedException, ActivityLaunchFailedException {
    // Offers only accounts of type com.google and always shows the chooser, even when a single
    // such account exists.
    final Intent intent = AccountManager.newChooseAccountIntent(null, null,
        new String[]{"com.google"},
        true, null, null, null, null);

    final Intent result = UtilsAndroid.waitForActivity(context, intent, REQUEST_ACCOUNT_PICKER);
    return result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
  }

  /**
   * Must be called on background thread.
   *
   * @return The selected Google account.
   * @throws InterruptedException if the dialog was canceled or another error was related to user input.
   */
  protected Account getAccount(Context context) throws InterruptedException, InvalidClientException, ActivityLaunchFailedException {
    // Google Sign-In is used only when Play Services report SUCCESS; any other code is logged with
    // its error string and the local chooser is used. Either way, the name is wrapped as a
    // com.google Account.
    int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    final String accountName;
    if (availability == ConnectionResult.SUCCESS) {
      accountName = getLoginNameByGoogleSignIn(context);
    } else {
      LoggerFactory.getLogger(getClass()).warn("Could not sign in with Google Play Services. Using local Account Picker. " +
          "Error Code: " + GoogleApiAvailability.getInstance().getErrorString(availability));
      accountName = getLoginNameByAccountPicker(context);
    }
    return new Account(accountName, "com.google");
  }

  /**
   * Must be called on background thread.
   *
   * @return The authentication code.
   * @throws IOException          on io failure.
   * @throws InterruptedException if the dialog was canceled or another error was related to user input.
   */
  protected String getAuthCode(Context context, Account selectedAccount, DSAuthenticationOAuth2.Client client)
      throws InterruptedException, IOException, InvalidClientException, ActivityLaunchFailedException {
    final String requestScopes = "oauth2:server:client_id:" + client.getId() + ":api_scope:https://picasaweb.google.com/data";
    String authCode = "";
    // Retries until a non-empty code arrives; when the user must first grant consent, the recovery
    // activity is shown and the request is made again.
    while (authCode.isEmpty()) {
      try {
        authCode = GoogleAuthUtil.getToken(context, selectedAccount, requestScopes);
        // the code is only needed once, so it is removed from the cache right away
        GoogleAuthUtil.clearToken(context, authCode);
      } catch (UserRecoverableAuthException userRecoverableException) {
        UtilsAndroid.waitForActivity(context, userRecoverableException.getIntent(), REQUEST_PERMISSIONS);
      } catch (GoogleAuthException fatalException) {
        LoggerFactory.getLogger(getClass()).error("Authentication failed.", fatalException);
        // An INVALID_AUDIENCE message marks an unregistered client; every other auth failure is
        // reported to the caller as an interruption.
        if (fatalException.getMessage().contains("INVALID_AUDIENCE")) {
          throw new InvalidClientException("Android OAuth Client is not registered at console.developers.google.com", fatalException);
        }
        throw new InterruptedException();
      }
    }
    return authCode;
  }

  @Override
  protected Result<DSAuthenticationOAuth2.Token, DSErr> authenticateInternal(Context context, DSAuthenticationOAuth2 simple) {
    // Always uses the Code flow, which matches the server auth code fetched below.
    DSAuthenticationOAuth2.Client client = getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code);
    try {
      Account selectedAccount = getAccount(context);
      final String authCode = getAuthCode(context, selectedAccount, client);
      // oauthFinish exchanges the code for the token; its error, if any, is logged and returned as
      // is.
      return simple.oauthFinish(client, createAuthCodeURL(authCode)).logErr();
    } catch (IOException e) {
      return Result.err(DSErr.channelIoErr("Could not load token", e));
    } catch (ActivityLaunchFailedException e) {
      LoggerFactory.getLogger(getClass()).warn("Activity launch canceled by user or failed.", e);
      // An activity closed with RESULT_CANCELED is reported as an interruption, like a canceled
      // dialog; other launch failures keep the original exception.
      if (e.getResultCode() == Activity.RESULT_CANCELED) {
        return Result.err(DSErr.auto(new InterruptedException()));
      }
      return Result.err(DSErr.auto(e));
    } catch (final InterruptedException e) {
      return Result.err(DSErr.auto(e));
    }
  }

  @Override
  protected Result<DSAuthenticationOAuth2.Token, DSErr> getDebugToken() {
    // Parses the fixed TOKEN JSON instead of running the sign-in flow.
    return Result.ok(DSAuthenticationOAuth2.Token.fromJson(new JSONObject(TOKEN)));
  }

  @Override
  public View getSettingsView(ContextProvider ctx, ISourceManager.SettingsOwner settingsOwner) {
    return new BaseViewSettings(ctx, this, settingsOwner);
  }

  @Override
  public Task<None> logoutInternal(ContextProvider ctx) {
    // Runs the shared logout hook for this data source before the base class logout.
    Common.onSourceLogout(ctx, getDataSource());
    return super.logoutInternal(ctx);
  }

  @Override
  protected DataSourcePicasa createDataSource() {
    return new DataSourcePicasa();
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public int getPreferredLocation() {
    return 4;
  }

  @Override
  public boolean hasMetaDataAPI() {
    return true;
  }

  /**
   * Unchecked, so it passes through the catch blocks of authenticateInternal and reaches that
   * method's caller.
   */
  public static class InvalidClientException extends IllegalStateException {
    public InvalidClientException(final String s, final Throwable e) {
      super(s, e);
    }
  }
}
