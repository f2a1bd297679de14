package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.XTCIStandIn;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * What the commerce tests order with: the ordering stand-in with the user anna@example.org, the app's modules for
 * configuration, resources (the catalogue rebuilt from the stand-in: article 4711, a photo print, at 48.09) and the
 * ordering client, and a workspace for prints projects whose photos lie in {@link #photos}.
 */
public class CommerceFixture implements AutoCloseable {
    public static final String USER = "anna@example.org";
    public static final String PASSWORD = "secret12";
    public static final int ARTICLE = 4711;

    public final XTCIStandIn server;
    public final File dir;
    public final CWMResources resources;
    public final CWMXTCIService xtciModule;
    public final CFWModuleManager modules;
    public final CWResources cwResources;
    public final CWWorkspace workspace;
    /** the folder of the photos the projects show (data source "photos") */
    public final File photos;

    public CommerceFixture() throws Exception {
        Class.forName("org.h2.Driver");
        server = new XTCIStandIn();
        server.addUser(USER, PASSWORD);
        dir = Files.createTempDirectory("commerce").toFile();
        CWMConfiguration config = new CWMConfiguration(new File(dir, "config.properties"));
        TypedMap map = config.getConfiguration();
        map.getEntry(CWCXTCIService.XTCI_SERVER_URL).setValue(server.controlUrl().toString());
        map.getEntry(CWCXTCIService.XTCI_SERVER_DTD).setValue(server.controlUrl() + "/dtd");
        map.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).setInteger(4711);
        map.getEntry(CWCXTCIService.XTCI_CLIENT_ID).setInteger(12);
        map.getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).setValue("de_DE");
        resources = new CWMResources(resourceSet(), null);
        xtciModule = new CWMXTCIService(new File(dir, "rr"));
        modules = new CFWModuleManager(Executors.newSingleThreadExecutor(),
                Arrays.<CWModule>asList(config, resources, xtciModule, new CWMResourcesUpdateXTCIData()));
        modules.start();
        long end = System.currentTimeMillis() + 30000;
        while (!modules.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        cwResources = withPrintManuals((CWResources) resources.getFactory());
        photos = new File(dir, "photos");
        photos.mkdirs();
        workspace = CWWorkspace.open(new File(dir, "ws"), cwResources, DataSourcePool.create(VFS.subDataSource("photos", photos).get()), "device-1").get();
        workspace.addProjectModelKinds(CWProjectXTCIPrints.class);
    }

    public XTCIService xtci() {
        return xtciModule.getXTCI();
    }

    /**
     * A prints project of one photo as a print of the article; returns its id.
     */
    public String printsProject(String name) throws Exception {
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 300, 200);
        g.dispose();
        ImageIO.write(img, "jpg", new File(photos, name + ".jpg"));
        CWProjectXTCIPrints prj = workspace.create(CWProjectXTCIPrints.class, name, DTProjectStatus.ProjectStatus.Normal).get();
        prj.initEmpty(name, Arrays.asList(Id.create("photos", name + ".jpg")), Integer.toString(ARTICLE));
        String id = prj.getId();
        prj.destroy();
        return id;
    }

    @Override
    public void close() {
        server.close();
    }

    /** the resource set the update module fills: the tables it writes and the article's production definition */
    private CWMResources.ResourceDatabase resourceSet() throws Exception {
        File res = new File(dir, "resources");
        res.mkdirs();
        File build = new File(dir, "build");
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
            st.execute("CREATE TABLE article_categories(articleId INT, categoryId INT)");
            st.execute("INSERT INTO article_categories VALUES (" + ARTICLE + ", " + ArticleCategory.Photoprint.getId() + ")");
            st.execute("CREATE TABLE translated_countries(language VARCHAR, country VARCHAR, value VARCHAR)");
            st.execute("CREATE TABLE languages_in_countries(country VARCHAR, language VARCHAR)");
            st.execute("CREATE TABLE keyaccount_groups(groupId VARCHAR, keyaccountId INT, language VARCHAR,"
                    + " country VARCHAR, generic BOOLEAN)");
            st.execute("INSERT INTO keyaccount_groups VALUES ('multicustomer', 1000, 'de', 'DE', TRUE)");
            st.execute("INSERT INTO production_definitions VALUES (" + ARTICLE + ", 1, '/manuals/" + ARTICLE + ".xml')");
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

    /** the resources with the construction manual of the 10x15 print (the resource set holds no manuals) */
    private static CWResources withPrintManuals(CWResources real) {
        ConstructionManualsProvider manuals = (ConstructionManualsProvider) Proxy.newProxyInstance(CommerceFixture.class.getClassLoader(),
                new Class<?>[]{ConstructionManualsProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getConstructionManualPrint")) {
                        if ((Integer) args[0] != ARTICLE) {
                            throw new EntityNotFoundException("no article " + args[0]);
                        }
                        return new XMLUnmarshaller().unmarshal(XMLHelper.load("<manual width='1000' height='1500'><density production='300' yellowAbove='150' greenAbove='250'/></manual>").getDocumentElement(),
                                ConstructionManualPrint.class);
                    }
                    return null;
                });
        return (CWResources) Proxy.newProxyInstance(CommerceFixture.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getConstructionManualsProvider")) {
                        return manuals;
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
