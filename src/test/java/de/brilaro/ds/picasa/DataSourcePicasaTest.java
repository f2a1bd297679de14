package de.brilaro.ds.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataSourcePicasaTest {

    @Test
    public void startsTheConsentAndRefusesListingsBeforeLogin() throws Exception {
        DataSourcePicasa ds = new DataSourcePicasa();
        DSAuthenticationOAuth2.Client client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Code,
                "app-id", "secret", new URL("https://app.example/cb"), Collections.emptyMap());
        URL consent = ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationOAuth2.class)
                .ifOk(a -> std.Result.ok(a.oauthStart(client)))).assertOk().get();
        assertTrue(consent.getQuery().contains("client_id=app-id"));
        assertTrue(consent.getQuery().contains("response_type=code"));

        // the user refused the consent: no code is exchanged
        URL callback = new URL("https://app.example/cb?not_approved=true");
        DSErr refused = ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationOAuth2.class)
                .ifOk(a -> a.oauthFinish(client, callback))).getErr();
        assertEquals(DSErr.DSErrType.AuthenticationDenied, refused.getType());

        assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.createEmpty(ds.getId())).getErr().getType());
    }
}
