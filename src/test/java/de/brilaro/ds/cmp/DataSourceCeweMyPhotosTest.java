package de.brilaro.ds.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.cmp.CWVersion;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CloudStandIn;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSAuthenticationToken.AuthDataToken;
import std.datasource.abstractions.ds.DSLogout;

/**
 * The cloud photo data source's login: the token of a password login logs in again after a
 * restart (as the app does with its cached token), a wrong password or a revoked token is refused,
 * and logging out ends the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataSourceCeweMyPhotosTest {

    private static Map<String, String> config(CloudStandIn cloud) {
        Map<String, String> config = new HashMap<>();
        config.put(DataSourceCeweMyPhotos.AUTH_API_KEY, "key");
        config.put(DataSourceCeweMyPhotos.AUTH_VERSION, CWVersion.createTest().toString());
        config.put(DataSourceCeweMyPhotos.AUTH_DEVICE_NAME, "phone");
        config.put(DataSourceCeweMyPhotos.AUTH_DISCOVERY_URL, cloud.discoveryUrl());
        return config;
    }

    private static DSAuthenticationToken auth(DataSourceCeweMyPhotos ds) {
        return ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationToken.class)).get();
    }

    @Test
    public void tokenOfAPasswordLoginLogsInAgainAfterARestart() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            DataSourceCeweMyPhotos first = new DataSourceCeweMyPhotos();
            AuthDataToken token = auth(first).updateRootAuthentication("anna", "secret", config(cloud)).get();
            assertTrue(first.getSession().isOk());

            DataSourceCeweMyPhotos restarted = new DataSourceCeweMyPhotos();
            assertEquals(DSErr.DSErrType.AuthenticationDenied, restarted.getSession().getErr().getType());
            assertTrue(auth(restarted).updateAuthentication(token, true).isOk());
            assertTrue(DS.list(restarted, DataSourceCeweMyPhotos.ORPHANED_PHOTOS_ID).isOk());

            restarted.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSLogout.class).ifOk(DSLogout::logout)).assertOk();
            assertEquals(DSErr.DSErrType.AuthenticationDenied,
                    DS.list(restarted, DataSourceCeweMyPhotos.ORPHANED_PHOTOS_ID).getErr().getType());
        }
    }

    @Test
    public void wrongPasswordAndRevokedTokenAreRefused() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            DataSourceCeweMyPhotos ds = new DataSourceCeweMyPhotos();
            Result<AuthDataToken, DSErr> wrong = auth(ds).updateRootAuthentication("anna", "guess", config(cloud));
            assertTrue(wrong.hasErr());
            assertTrue(ds.getSession().hasErr());

            Map<String, String> revoked = config(cloud);
            revoked.put(DataSourceCeweMyPhotosAuthentication.AUTH_TOKEN, "anna|t0");
            assertTrue(auth(ds).updateAuthentication(new AuthDataToken(revoked), true).hasErr());
            assertTrue(ds.getSession().hasErr());
            assertTrue(auth(ds).updateAuthentication(new AuthDataToken(config(cloud)), true).hasErr());
        }
    }
}
