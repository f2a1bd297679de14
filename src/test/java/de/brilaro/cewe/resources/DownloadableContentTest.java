package de.brilaro.cewe.resources;

import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.ds.onlineassets.CWClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DS;
import std.datasource.abstractions.dao.Id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Downloadable content: a clipart is fetched from the online-assets API (a loopback stand-in of
 * the outside API serving designElements/&lt;id&gt;.zip) into the "cw" store, and taken from the
 * store the next time. Robolectric because the HTTP client reads android.os.Build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadableContentTest {

    private HttpServer mApi;
    private final AtomicInteger mZipHits = new AtomicInteger();
    private byte[] mZip;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("123/star.svg"));
            z.write("<svg/>".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        mZip = b.toByteArray();
        mApi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mApi.createContext("/api/designElements/", ex -> {
            String path = ex.getRequestURI().getPath().replaceAll("/$", "");
            byte[] body = path.endsWith("/123.zip") ? mZip : null;
            if (body != null) {
                mZipHits.incrementAndGet();
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(body);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        mApi.start();
    }

    @After
    public void tearDown() {
        mApi.stop(0);
    }

    private DLCManagerImpl manager() throws Exception {
        WIZDataSource store = WIZDataSource.createOrOpen("cw", Files.createTempDirectory("cw").toFile()).get();
        CWResources resources = (CWResources) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getResources") ? store : null);
        CWClient client = new CWClient(12, 1, "de", 4711);
        client.setAlternateAPILink("http://127.0.0.1:" + mApi.getAddress().getPort() + "/api/");
        return new DLCManagerImpl(Files.createTempDirectory("dlc").toFile(), resources, null, client);
    }

    @Test
    public void aClipartIsDownloadedIntoTheStoreOnceAndThenTakenFromIt() throws Exception {
        DLCManagerImpl dlc = manager();

        Result<Id, AsyncErr> first = dlc.getClipart("123").await(20, TimeUnit.SECONDS);
        assertTrue(String.valueOf(first), first.isOk());
        assertEquals("star.svg", first.get().getLastSegment());
        Result<Id, AsyncErr> again = dlc.getClipart("123").await(20, TimeUnit.SECONDS);
        assertEquals(first.get(), again.get());
        assertEquals(1, mZipHits.get());
        byte[] svg = DS.read(storeOf(dlc), first.get(), in -> Result.ok(in.readAllBytes())).get();
        assertArrayEquals("<svg/>".getBytes(StandardCharsets.UTF_8), svg);
    }

    @Test
    public void anUnknownClipartFails() throws Exception {
        assertTrue(manager().getClipart("999").await(20, TimeUnit.SECONDS).hasErr());
    }

    private static std.datasource.DataSource storeOf(DLCManagerImpl dlc) throws Exception {
        java.lang.reflect.Field f = DLCManagerImpl.class.getDeclaredField("mResources");
        f.setAccessible(true);
        return ((CWResources) f.get(dlc)).getResources();
    }
}
