package de.brilaro.cewe.resources;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.core.app.AbsModuleManager.ModuleState;
import de.brilaro.core.graphics.Density;
import de.brilaro.core.i18n.CountryCode;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import std.Result;
import std.datasource.DS;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The resources module opens a downloaded resource set (the zipped H2 resource database beside the
 * "cw" store) and its providers answer from it.
 */
public class ResourceSetTest {

    private File mDir;
    private File mResources;

    @Before
    public void setUp() throws Exception {
        mDir = Files.createTempDirectory("resset").toFile();
        mResources = new File(mDir, "resources");
        mResources.mkdirs();
    }

    /**
     * Builds a resource database (PageStore file) with a translation and a production definition,
     * zips it as the download names it and returns the ResourceDatabase describing it.
     */
    private CWMResources.ResourceDatabase downloadResourceSet(boolean corrupt) throws Exception {
        File build = new File(mDir, "build");
        build.mkdirs();
        Class.forName("org.h2.Driver"); // registered from this loader, not only from a Robolectric sandbox
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(build, "cwresources").getAbsolutePath()
                + ";MV_STORE=FALSE"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE translated_countries(language VARCHAR, country VARCHAR, value VARCHAR)");
            st.execute("CREATE TABLE languages_in_countries(country VARCHAR, language VARCHAR)");
            st.execute("CREATE TABLE production_definitions(articleId INT, typeId INT, xmlData VARCHAR)");
            st.execute("INSERT INTO translated_countries VALUES ('de','AT','Österreich'), ('en','AT','Austria')");
            st.execute("INSERT INTO languages_in_countries VALUES ('AT','de')");
            st.execute("INSERT INTO production_definitions VALUES (4711, 1, '/manuals/4711.xml')");
        }
        File db = new File(build, "cwresources.h2.db");
        byte[] bytes = Files.readAllBytes(db.toPath());
        String md5 = md5(bytes);
        String zipName = md5 + ".zip";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mResources, zipName)))) {
            zip.putNextEntry(new ZipEntry("cwresources.h2.db"));
            if (corrupt) {
                bytes[bytes.length / 2] ^= 0x55;
            }
            zip.write(bytes);
            zip.closeEntry();
        }
        return new CWMResources.ResourceDatabase(zipName, "cwresources.h2.db", md5, bytes.length, 0);
    }

    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private CWModuleManager start(CWMResources module) throws Exception {
        CWMConfiguration config = new CWMConfiguration(new File(mDir, "config.properties"));
        CWModuleManager mgr = new CWModuleManager(Executors.newSingleThreadExecutor(), Arrays.<CWModule>asList(config, module));
        mgr.start();
        long end = System.currentTimeMillis() + 20000;
        while (!mgr.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return mgr;
    }

    @Test
    public void moduleOpensTheDownloadedResourceSet() throws Exception {
        CWMResources module = new CWMResources(downloadResourceSet(false), null);
        start(module);
        CWResourcesFactory factory = module.getFactory();

        // the resource database: country names
        assertEquals("Austria", factory.getTranslationProvider().translate(CountryCode.getByCode("AT"), Locale.ENGLISH));
        assertEquals("Österreich", factory.getTranslationProvider().translateToNative(CountryCode.getByCode("AT"), Locale.FRENCH));

        // the "cw" store: a production definition the database points at
        Result<?, ?> w = DS.write(factory.getResources(), Path.create("manuals", "4711.xml"), out -> {
            out.write(("<manual width='1500' height='1000'><density production='12.0' yellowAbove='6' greenAbove='9'/></manual>")
                    .getBytes(StandardCharsets.UTF_8));
            return Result.none();
        });
        assertTrue(String.valueOf(w), w.isOk());
        ConstructionManualPrint print = factory.getConstructionManualsProvider().getConstructionManualPrint(4711);
        assertEquals(150.0, print.getWidth().getAs(com.brilaro.wdg.Scalar.UnitLength.Millimeter).getValue(), 1e-9);
        assertEquals(12.0, factory.getConstructionManualsProvider().getProductionResolution(4711)
                .getAs(Density.UnitDensity.DotsPerTenthsOfAMillimeter), 1e-9);
    }

    // --- error paths ---

    @Test
    public void aResourceSetThatFailsItsChecksumIsNotOpened() throws Exception {
        CWMResources module = new CWMResources(downloadResourceSet(true), null);
        CWModuleManager mgr = start(module);

        assertNull(module.getFactory());
        assertEquals(ModuleState.FAILED, mgr.getModuleState(CWMResources.ID));
        assertTrue(new File(mResources, "db").list().length == 0);
    }

    @Test(expected = de.brilaro.cewe.xtci.EntityNotFoundException.class)
    public void anArticleWithoutProductionDefinitionIsNotFound() throws Exception {
        CWMResources module = new CWMResources(downloadResourceSet(false), null);
        start(module);
        module.getFactory().getConstructionManualsProvider().getConstructionManualPrint(1);
    }
}
