package de.brilaro.vfs.smb.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

import std.Result;
import std.None;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationServer;

public class DataSourceSmbTest {

    @Test
    public void refusesQueriesUntilAHostAcceptsTheLogin() {
        DataSourceSmb ds = new DataSourceSmb();
        assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.create(ds.getId(), "share")).getErr().getType());
        assertEquals(DSErr.DSErrType.UnsupportedIsolationLevel,
                ds.execute(DataSource.IsolationLevel.Serializable, tx -> Result.none()).getErr().getType());

        // nothing answers SMB on the loopback interface here: the probe fails, nothing is stored
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        Result<None, DSErr> login = ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationServer.class)
                .ifOk(auth -> auth.updateAuthentication(host, "user", "pw", true)));
        assertTrue(login.hasErr());
        assertNull(ds.getHost());

        // without the probe the credentials are taken as given; logout forgets them
        ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationServer.class)
                .ifOk(auth -> auth.updateAuthentication(host, "user", "pw", false))).assertOk();
        assertEquals(host, ds.getHost());
        ds.logout();
        assertNull(ds.getCredentials());
    }
}
