package de.brilaro.cewe.resources;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import standin.XTCIStandIn;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.app.AbsModuleManager.ModuleState;
import de.brilaro.core.collections.TypedMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import std.datasource.DS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The resource update module rebuilds the catalogue of the resource set from the ordering server
 * (a loopback stand-in): articles with their prices, the ordering details and the parameters.
 * Robolectric because the XTCI client reads android.os.SystemClock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceUpdateTest {

    private XTCIStandIn mServer;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        // registers the driver as the sandbox loads it (DriverManager only hands out drivers the
        // caller's class loader can see)
        Class.forName("org.h2.Driver");
        mServer = new XTCIStandIn();
        mDir = Files.createTempDirectory("resupdate").toFile();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private CWMResources.ResourceDatabase resourceSet() throws Exception {
        File res = new File(mDir, "resources");
        res.mkdirs();
        File build = new File(mDir, "build");
        build.mkdirs();
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(build, "cwresources").getAbsolutePath()
                + ";MV_STORE=FALSE"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE production_definitions(articleId INT, typeId INT, xmlData VARCHAR)");
            st.execute("CREATE TABLE xtci_blobs_article(id INT, xmldata VARCHAR)");
            st.execute("CREATE TABLE xtci_blobs_addon(id INT, xmldata VARCHAR)");
            st.execute("CREATE TABLE xtci_blobs_transfer(id INT, xmldata VARCHAR)");
            st.execute("CREATE TABLE xtci_blobs_responses(name VARCHAR, xmldata VARCHAR, lastUpdated TIMESTAMP)");
            st.execute("CREATE TABLE properties(key VARCHAR, value VARCHAR)");
            st.execute("CREATE TABLE article_addon(articleId INT, addonId INT)");
            st.execute("CREATE TABLE translated_countries(language VARCHAR, country VARCHAR, value VARCHAR)");
            st.execute("CREATE TABLE languages_in_countries(country VARCHAR, language VARCHAR)");
            st.execute("CREATE TABLE keyaccount_groups(groupId VARCHAR, keyaccountId INT, language VARCHAR,"
                    + " country VARCHAR, generic BOOLEAN)");
            st.execute("INSERT INTO keyaccount_groups VALUES ('multicustomer', 1000, 'de', 'DE', TRUE)");
            st.execute("INSERT INTO production_definitions VALUES (4711, 1, '/manuals/4711.xml'), (6001, 1, '/manuals/6001.xml')");
        }
        byte[] bytes = Files.readAllBytes(new File(build, "cwresources.h2.db").toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", x));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(res, md5 + ".zip")))) {
            zip.putNextEntry(new ZipEntry("cwresources.h2.db"));
            zip.write(bytes);
            zip.closeEntry();
        }
        return new CWMResources.ResourceDatabase(md5 + ".zip", "cwresources.h2.db", md5.toString(), bytes.length, 0);
    }

    private CWMResources mResources;
    private CWMXTCIService mXtci;

    /**
     * Starts configuration, resources, XTCI client and the resource update as the app does.
     */
    private CWModuleManager startModules() throws Exception {
        CWMConfiguration config = new CWMConfiguration(new File(mDir, "config.properties"));
        TypedMap map = config.getConfiguration();
        map.getEntry(CWCXTCIService.XTCI_SERVER_URL).setValue(mServer.controlUrl().toString());
        map.getEntry(CWCXTCIService.XTCI_SERVER_DTD).setValue(mServer.controlUrl() + "/dtd");
        map.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).setInteger(4711);
        map.getEntry(CWCXTCIService.XTCI_CLIENT_ID).setInteger(12);
        map.getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).setValue("de_DE");
        mResources = new CWMResources(resourceSet(), null);
        mXtci = new CWMXTCIService(new File(mDir, "rr"));
        CWMResourcesUpdateXTCIData update = new CWMResourcesUpdateXTCIData();
        CWModuleManager mgr = new CWModuleManager(Executors.newSingleThreadExecutor(),
                Arrays.<CWModule>asList(config, mResources, mXtci, update));
        mgr.start();
        long end = System.currentTimeMillis() + 30000;
        while (!mgr.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return mgr;
    }

    @Test
    public void updateModuleRebuildsTheCatalogueFromTheOrderingServer() throws Exception {
        CWModuleManager mgr = startModules();
        assertEquals(ModuleState.STARTED, mgr.getModuleState(CWMResourcesUpdateXTCIData.ID));
        CWMResources resources = mResources;

        ArticleProvider articles = resources.getFactory().getArticleProvider();
        assertEquals("Article 4711", articles.getArticleById(4711).getEditorName());
        assertEquals(4809L, articles.getArticlePrice(4711, 1, DeliveryType.MAIL_ORDER).getValue());
        assertEquals("EUR", articles.getCurrency().getISOCode());
        assertEquals(4711, ((de.brilaro.cewe.resources.internal.ImplArticleProvider) articles).getKeyaccount());
        // an article whose shipping group has no transfer is left out of the catalogue
        try {
            articles.getArticleById(6001);
            fail();
        } catch (EntityNotFoundException expected) {
        }
    }

    @Test
    public void keyaccountNameAndLogosComeFromTheKeyaccountGroup() throws Exception {
        for (String logo : new String[]{"landscape", "square", "menubar"}) {
            mServer.putFile(logo + ".png", new byte[]{(byte) 0x89, 'P', 'N', 'G', (byte) logo.length()});
        }
        startModules();
        CWResourcesFactory factory = mResources.getFactory();
        de.brilaro.cewe.resources.internal.ImplArticleProvider articles =
                (de.brilaro.cewe.resources.internal.ImplArticleProvider) factory.getArticleProvider();
        de.brilaro.cewe.xtci.XTCIService xtci = mXtci.getXTCI();

        try (Connection c = factory.getConnectionPool().getConnection()) {
            articles.updateKeyaccountLogos(factory.getResources(), xtci, c, mXtci.getReloadableResourceCache());
            articles.updateName(c, xtci);
            // a second run finds the logos unchanged and fetches none of them again
            articles.updateKeyaccountLogos(factory.getResources(), xtci, c, mXtci.getReloadableResourceCache());
        }

        assertEquals("Fotoshop", factory.getServiceProvider().getKeyaccountName());
        byte[] menubar = DS.readBytes(factory.getResources(),
                factory.getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Menubar)).get();
        assertEquals(7, menubar[4]);
        assertEquals(1, mServer.fileHits("square.png"));
    }
}
