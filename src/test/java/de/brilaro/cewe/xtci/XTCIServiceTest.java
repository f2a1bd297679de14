package de.brilaro.cewe.xtci;

import standin.XTCIStandIn;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.core.collections.TypedMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The XTCI client (XTCIService over XTCIImpl) against a loopback stand-in of the ordering server.
 * Robolectric because XTCIService reads the elapsed-time clock of android.os.SystemClock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XTCIServiceTest {

    private XTCIStandIn mServer;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        mServer = new XTCIStandIn();
        mServer.addUser("anna@example.org", "secret12");
        mDir = XTCIStandIn.tempDir();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private XTCIService service(ReloadableResourcesCache cache) throws Exception {
        XTCIServerData server = XTCIServerData.create(mServer.controlUrl(), new URL(mServer.controlUrl() + "/dtd"));
        XTCIClientData client = XTCIClientData.create(4711, 12, "test client", "1.0", Locale.GERMANY);
        return new XTCIService(new XTCIImpl(), server, client, cache);
    }

    @Test
    public void connectsLogsInAndReadsTheUser() throws Exception {
        XTCIService xtci = service(null);
        xtci.connect();
        xtci.login("anna@example.org", "secret12");

        assertTrue(xtci.isLoggedIn());
        assertEquals("anna@example.org", xtci.getUser().getContent().getLogin().getValue());
        // the session request carried the client data; the login its session and arguments
        String create = XTCIStandIn.text(mServer.requests().get(0));
        assertTrue(create, create.contains("type=\"createSessionOnBalancedServer\"") && create.contains("keyaccount_id=\"4711\""));
        Document login = mServer.requests().stream()
                .filter(d -> d.getDocumentElement().getAttribute("type").equals("login")).findFirst().get();
        assertEquals(xtci.getSessionInfo().getSession(), login.getDocumentElement().getAttribute("session"));
    }

    @Test
    public void orderingDetailsGiveDeliveryTypesGroupsAndCurrency() throws Exception {
        XTCIService xtci = service(null);

        assertEquals(Arrays.asList(DeliveryType.MAIL_ORDER, DeliveryType.POINT_OF_SALES), xtci.getDeliveryTypes());
        assertEquals(Arrays.asList(ShippingGroup.PHOTOBOOK, ShippingGroup.POSTCARD), xtci.getShippingGroups());
        assertEquals("EUR", xtci.getCurrency().getISOCode());
        assertFalse(xtci.hasDoubleOptIn());
    }

    @Test
    public void sitemapUrlIsLookedUpOnceAndThenReadFromTheCache() throws Exception {
        mServer.putFile("sitemap-4711.xml", ("<sitemap><cat head_id='cp-main' href='http://shop.example/main'>"
                + "<cat head_id='pip-customercare' href='http://shop.example/care'/></cat>"
                + "<single><page id='imprint' href='http://shop.example/imprint'/></single></sitemap>")
                .getBytes(StandardCharsets.UTF_8));
        ReloadableResourcesCache cache = new ReloadableResourcesCache(mDir);
        XTCIService xtci = service(cache);

        assertEquals("http://shop.example/care", xtci.getURLCustomerCareAsync().get(10, TimeUnit.SECONDS));
        assertEquals("http://shop.example/care", xtci.getURLCustomerCareAsync().get(10, TimeUnit.SECONDS));
        assertEquals(1, mServer.fileHits("sitemap-4711.xml"));
        // the cache index survives on disk
        assertNotNull(new ReloadableResourcesCache(mDir).getLastChangeDateFromCache("SITEMAP", 4711));
    }

    @Test
    public void moduleBuildsTheServiceFromTheConfiguration() throws Exception {
        File cfg = new File(mDir, "config.properties");
        CWMConfiguration config = new CWMConfiguration(cfg);
        TypedMap map = config.getConfiguration();
        map.getEntry(CWCXTCIService.XTCI_SERVER_URL).setValue(mServer.controlUrl().toString());
        map.getEntry(CWCXTCIService.XTCI_SERVER_DTD).setValue(mServer.controlUrl() + "/dtd");
        map.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).setInteger(4711);
        map.getEntry(CWCXTCIService.XTCI_CLIENT_ID).setInteger(12);
        map.getEntry(CWCXTCIService.XTCI_CLIENT_NAME).setValue("test client");
        map.getEntry(CWCXTCIService.XTCI_CLIENT_VERSION).setValue("1.0");
        CWMXTCIService module = new CWMXTCIService(new File(mDir, "rr"));
        CWModuleManager mgr = new CWModuleManager(Executors.newSingleThreadExecutor(),
                Arrays.<CWModule>asList(config, module));
        mgr.start();
        long end = System.currentTimeMillis() + 10000;
        while (!mgr.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        XTCIService xtci = module.getXTCI();
        assertEquals(4711, xtci.getClientData().getKeyaccountId());
        assertEquals("EUR", xtci.getOrderingDetails().getContent().getCurrencies().getCurrencies().get(0).getId());
    }

    @Test
    public void anOrderIsDeclaredItsFilesUploadedAndItIsFinished() throws Exception {
        XTCIService xtci = service(null);
        xtci.login("anna@example.org", "secret12");
        File print = new File(mDir, "print-1.jpg");
        java.nio.file.Files.write(print.toPath(), new byte[]{1, 2, 3, 4});
        OrderPosition position = new OrderPosition();
        position.setPos(1);
        position.setArtId(4711);
        position.setQuantity(2);
        OrderPositionPart part = new OrderPositionPart();
        part.setFilename(print.getAbsolutePath());
        part.setFilesize((int) print.length());
        position.getParts().getParts().add(part);
        OrderDeclarationRequest order = new OrderDeclarationRequest();
        order.setOrderPositions(Collections.singletonList(position));

        OrderDeclarationResponse declared = xtci.declareOrder(order);
        assertEquals("ORD-1001", declared.getContent().getOrderId().getValue());
        assertEquals(2 * XTCIStandIn.price(4711) + XTCIStandIn.TRANSFER_PRICE, declared.getContent().getBillSum().getValue());
        for (Upload u : xtci.startUpload().getContent().getUploads()) {
            xtci.uploadEntity(u, null);
        }
        xtci.finishUpload();
        assertTrue(xtci.startUpload().getContent().getUploads().isEmpty());
        assertEquals("ORD-1001", xtci.finishOrder(null).getContent().getOrderId().getValue());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, mServer.uploaded().get("print-1.jpg"));
    }

    @Test
    public void campaignReferenceIsParsedFromAUtmTerm() {
        CREF cref = CREF.fromString("http://shop.example/start?utm_source=x&utm_term=agy_promo_mail_spring_4711_c99");
        assertEquals("agy", cref.getAgency());
        assertEquals("mail", cref.getChannel());
        assertEquals(Integer.valueOf(4711), cref.getKeyaccount());
        assertEquals("c99", cref.getClickId());
    }

    // --- error paths ---

    @Test
    public void serverErrorCodesComeBackAsXTCIException() throws Exception {
        XTCIService xtci = service(null);
        try {
            xtci.login("anna@example.org", "wrong");
            fail();
        } catch (XTCIException e) {
            assertEquals(XTCIException.XTCI_2_USERNOTEXISTSORINACTIVE, e.getErrorcode());
            assertNotNull(e.getResponse().getHead());
        }
        assertFalse(xtci.isLoggedIn());
        try {
            xtci.login("nobody@example.org", "secret12");
            fail();
        } catch (XTCIException e) {
            assertEquals(XTCIException.XTCI_93_LOGIN_NOT_FOUND, e.getErrorcode());
        }
    }

    @Test
    public void callsThatNeedALoginAreRefusedBeforeSending() throws Exception {
        XTCIService xtci = service(null);
        xtci.connect();
        int sent = mServer.requests().size();
        try {
            xtci.getUser();
            fail();
        } catch (XTCIServiceException e) {
            assertEquals(sent, mServer.requests().size());
        }
    }

    @Test
    public void anUnreachableServerIsANetworkException() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        XTCIServerData server = XTCIServerData.create(new URL("http://127.0.0.1:" + port + "/xtci"),
                new URL("http://127.0.0.1:" + port + "/dtd"));
        XTCIService xtci = new XTCIService(new XTCIImpl(), server,
                XTCIClientData.create(4711, 12, "test client", "1.0", Locale.GERMANY));
        try {
            xtci.connect();
            fail();
        } catch (XTCIException e) {
            assertTrue(XTCIException.isNetworkException(e));
        }
    }
}
