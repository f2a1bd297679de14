package de.brilaro.dbx.vfs;

import static org.junit.Assert.assertEquals;

import de.brilaro.dbx.DbxService;
import de.brilaro.dbx.DropboxStandInAccess;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataSourceDropboxTest {

    @Test
    public void logsInAndListsChildren() throws Exception {
        try (AutoCloseable server = DropboxStandInAccess.start("tok-2", 2, "/Photos", "x.jpg", "y.png", "z.jpg")) {
            DataSourceDropbox ds = new DataSourceDropbox("dbx");
            DSAuthenticationOAuth2.Client client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Token,
                    "app", "secret", new URL("https://app.example/cb"), Collections.emptyMap());

            // no session yet
            assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.create("dbx", "photos")).getErr().getType());

            DSAuthenticationOAuth2.Token bad = new DSAuthenticationOAuth2.Token("nope", "bearer", Collections.singletonMap("uid", "1"));
            assertEquals(DSErr.DSErrType.AuthenticationDenied, ds.execute(DataSource.IsolationLevel.None,
                    tx -> tx.getAbstraction(DSAuthenticationOAuth2.class).ifOk(a -> a.oauthUpdateAuthentication(client, bad, true)))
                    .getErr().getType());

            DSAuthenticationOAuth2.Token token = new DSAuthenticationOAuth2.Token("tok-2", "bearer", Collections.singletonMap("uid", "1"));
            ds.execute(DataSource.IsolationLevel.None,
                    tx -> tx.getAbstraction(DSAuthenticationOAuth2.class).ifOk(a -> a.oauthUpdateAuthentication(client, token, true)))
                    .assertOk();

            List<DTO> children = DS.list(ds, Id.create("dbx", "photos")).assertOk().get();
            assertEquals(3, children.size());
            assertEquals("y.png", children.get(1).get(DTDisplayName.class).assertOk().get());
            assertEquals(DTEntryType.EntryType.Regular, children.get(2).get(DTEntryType.class).assertOk().get());
        }
    }
}
