package de.brilaro.cewe.applib.core.sources;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.OAuth2Source;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.dbx.DbxService;
import de.brilaro.dbx.vfs.DataSourceDropbox;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import std.None;
import std.Panic;
import std.Result;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * The user's Dropbox as a photo source. Logging in shows Dropbox's authorization page; its
 * redirect to the registered address (the API resource's special URI) carries the code that the
 * data source exchanges for a token.
 */
public class SourceDropbox extends OAuth2Source<DataSourceDropbox> {
    public static final String ID = "SourceDropbox";
    private final Context mContext;
    private final ServiceApiResource mApiResource;

    public SourceDropbox(Context context, ServiceApiResource apiResource) {
        super("dropbox", R.string.vfs_dropbox, R.drawable.vfs_dropbox);
        mContext = context;
        mApiResource = apiResource;
    }

    @Override
    protected DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow type) {
        try {
            return new DSAuthenticationOAuth2.Client(type, OAuthUtils.decrypt(mApiResource.getApiKey()),
                    OAuthUtils.decrypt(mApiResource.getApiSecret()), new URL(mApiResource.getSpecialUri()),
                    new TreeMap<>());
        } catch (MalformedURLException e) {
            throw new Panic(e);
        }
    }

    /**
     * Logs in at Dropbox's own hosts, or at the servers the app's configuration names (DROPBOX_URL).
     */
    @Override
    public Task<None> loginInternal(ContextProvider contextProvider) {
        String url = ((UIController) contextProvider).getCEWE().getModule(CWMConfiguration.class)
                .getPhotoworldConfiguration().getDropboxUrl();
        if (url != null) {
            DbxService.setEndpoints(url + "2/", url + "oauth2/authorize", url + "oauth2/token");
        }
        return super.loginInternal(contextProvider);
    }

    /**
     * Shows the authorization page and blocks until it redirects to the client's address or the
     * user closes it. Called off the main thread.
     */
    @Override
    protected Result<DSAuthenticationOAuth2.Token, DSErr> authenticateInternal(Context context, DSAuthenticationOAuth2 auth) {
        final DSAuthenticationOAuth2.Client client = getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code);
        final String start = auth.oauthStart(client).toString();
        final String redirect = client.getRedirectURL().toString();
        final BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        main.run(() -> {
            WebView web = new WebView(context);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.vfs_dropbox)
                    .setView(web)
                    .setOnCancelListener(d -> answer.offer(""))
                    .create();
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith(redirect)) {
                        answer.offer(url);
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(start);
            dialog.show();
        });
        try {
            String url = answer.take();
            if (url.isEmpty()) {
                return Result.err(DSErr.auto(new InterruptedException("authorization canceled")));
            }
            return auth.oauthFinish(client, new URL(url));
        } catch (InterruptedException e) {
            return Result.err(DSErr.auto(e));
        } catch (MalformedURLException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "bad redirect", e));
        }
    }

    @Override
    protected DataSourceDropbox createDataSource() {
        return new DataSourceDropbox("dropbox");
    }

    @Override
    public View getSettingsView(ContextProvider ctx, ISourceManager.SettingsOwner settingsOwner) {
        return new BaseViewSettings(ctx, this, settingsOwner);
    }

    @Override
    public Task<None> logoutInternal(ContextProvider ctx) {
        Common.onSourceLogout(ctx, getDataSource());
        return super.logoutInternal(ctx);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public int getPreferredLocation() {
        return 3;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }
}
