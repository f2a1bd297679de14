package de.brilaro.dbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Result;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbxEntryPagerTest {
    private DropboxStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new DropboxStandIn("tok-1", 2);
        mServer.file("/Photos", "a.jpg", 10).file("/Photos", "b.jpg", 20).folder("/Photos/Summer")
                .file("/Photos", "c.jpg", 30);
        DbxService.setEndpoints(mServer.getApiBase(), "https://auth.example/authorize", mServer.getApiBase() + "token");
    }

    @After
    public void tearDown() {
        mServer.close();
        DbxService.setEndpoints("https://api.dropboxapi.com/2/", "https://www.dropbox.com/oauth2/authorize",
                "https://api.dropboxapi.com/oauth2/token");
    }

    private DbxSession session(String token) {
        DbxService service = DbxService.create(new DbxClient("app", "secret", DbxClient.DbxAuthorizationFlow.Token,
                "https://app.example/cb"));
        return service.createSession(new DbxToken(token, "bearer", "u1"), true).assertOk().get();
    }

    @Test
    public void listsFolderAcrossPages() {
        DbxEntryPager pager = session("tok-1").listFolder("/photos", false).assertOk().get();
        List<String> names = new ArrayList<>();
        for (Result<DbxEntryPager.DbxPage, DBXErr> page : pager) {
            for (DbxEntry e : page.assertOk().get().getEntries()) {
                names.add(e.getTag() + ":" + e.getName());
            }
        }
        assertEquals("[File:a.jpg, File:b.jpg, Folder:Summer, File:c.jpg]", names.toString());
        assertEquals(2, pager.getPages().size());
        assertTrue(mServer.requests.contains("/2/files/list_folder/continue"));

        // the pages survive a round trip through JSON
        DbxEntryPager copy = DbxEntryPager.fromJson(null, pager.toJson());
        assertEquals(4, copy.getLeastAmountEntries());
    }

    @Test
    public void mapsErrorsOfTheService() {
        DbxService service = DbxService.create(new DbxClient("app", "secret", DbxClient.DbxAuthorizationFlow.Token,
                "https://app.example/cb"));
        Result<DbxSession, DBXErr> bad = service.createSession(new DbxToken("wrong", "bearer", "u1"), true);
        assertEquals(DBXErr.DBXErrType.InvalidAccessToken, bad.getErr().getType());

        Result<DbxEntryPager, DBXErr> missing = session("tok-1").listFolder("/nothing", false);
        assertEquals(DBXErr.DBXErrType.NotFound, missing.getErr().getType());

        Result<DbxToken, DBXErr> denied = service.oauthFinish("https://app.example/cb#error=access_denied&error_description=no&state=" + state(service));
        assertEquals(DBXErr.DBXErrType.AuthorizationDenied, denied.getErr().getType());
        DbxToken token = service.oauthFinish("https://app.example/cb#access_token=abc&token_type=bearer&uid=7&state=" + state(service)).assertOk().get();
        assertEquals("abc", token.getAccessToken());
        assertFalse(service.oauthStart().isEmpty());
    }

    /** starts an authorization and gives the state its redirect carries back */
    private static String state(DbxService service) {
        return de.brilaro.httpclient.URL.parse(service.oauthStart()).get().getQueryParameters().get("state");
    }
}
