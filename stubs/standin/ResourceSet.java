// The first-run resource set the ordering server stand-in hands out in place of the maker's resource download:
// the zipped resource database (H2, PageStore format) the resources module installs from <private dir>/resources
// (de.brilaro.cewe.resources.module.CWMResources, expected as de.brilaro.cewe.resources.Version names it), in its
// plainest form: the tables the app reads, the partner group "multicustomer" (Germany and Austria), the
// countries' names, and a few articles of each kind the start screen offers (book, calendar, postcard, prints)
// and the page products (poster, wall decoration, photo screen, greeting card, advent calendar, creative print), whose prices
// and details the app then fetches from the ordering server; and the files of the "cw" store it comes with
// (/standin/resourceset/cw/: the construction manuals, the address layouts, the calendar design, the postcard's page layout "front-1"
// with the layouts' index cw/layout_metas.lm, and the plain images the postcard draws from raw/), put into the
// store by installStore.
// Make a new release (prints the values for Version): java standin.ResourceSet <folder>
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ResourceSet {

    /** Where the released set lies on the class path. */
    public static final String RELEASE = "/standin/resourceset/";

    private ResourceSet() {
    }

    /**
     * Builds the resource database in the folder and zips it as "&lt;md5&gt;.zip" there.
     *
     * @return the zip
     */
    public static File build(File dir) throws Exception {
        Class.forName("org.h2.Driver");
        File build = new File(dir, "build");
        build.mkdirs();
        new File(build, "cwresources.h2.db").delete();
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + new File(build, "cwresources").getAbsolutePath()
                + ";MV_STORE=FALSE"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE production_definitions(articleId INT, typeId INT, xmlData VARCHAR)");
            st.execute("CREATE TABLE xtci_blobs_article(id INT, xmldata VARCHAR)");
            st.execute("CREATE TABLE xtci_blobs_addon(id INT, xmldata VARCHAR)");
            st.execute("CREATE TABLE xtci_blobs_transfer(id INT, xmldata VARCHAR)");
            st.execute("CREATE TABLE xtci_blobs_responses(name VARCHAR, xmldata VARCHAR, lastUpdated TIMESTAMP)");
            st.execute("CREATE TABLE properties(key VARCHAR, value VARCHAR)");
            st.execute("CREATE TABLE article_addon(articleId INT, addonId INT)");
            st.execute("CREATE TABLE addon_categories(id INT, name VARCHAR)");
            st.execute("CREATE TABLE article_categories(articleId INT, categoryId INT)");
            st.execute("CREATE TABLE article_papers(id INT, type VARCHAR)");
            st.execute("CREATE TABLE article_covers(id INT, type VARCHAR)");
            st.execute("CREATE TABLE styles(id VARCHAR, articleCategory INT, xmldata VARCHAR)");
            st.execute("CREATE TABLE layouts(id VARCHAR, imageAreas INT)");
            st.execute("CREATE TABLE logo_blobs(keyaccount INT, logotype VARCHAR, name VARCHAR, lastupdated TIMESTAMP)");
            st.execute("CREATE TABLE keyaccount_data(keyaccount INT, name VARCHAR(255), description VARCHAR(255))");
            st.execute("CREATE TABLE translated_countries(language VARCHAR, country VARCHAR, value VARCHAR)");
            st.execute("CREATE TABLE languages_in_countries(country VARCHAR, language VARCHAR)");
            st.execute("CREATE TABLE keyaccount_groups(groupId VARCHAR, keyaccountId INT, language VARCHAR,"
                    + " country VARCHAR, generic BOOLEAN)");
            st.execute("INSERT INTO keyaccount_groups VALUES ('multicustomer', 1000, 'de', 'DE', TRUE),"
                    + " ('multicustomer', 1001, 'de', 'AT', TRUE)");
            st.execute("INSERT INTO translated_countries VALUES ('de','DE','Deutschland'), ('en','DE','Germany'),"
                    + " ('de','AT','Österreich'), ('en','AT','Austria')");
            st.execute("INSERT INTO languages_in_countries VALUES ('DE','de'), ('AT','de')");
            // a photo book (category photobook 15, format a4 14), a wall calendar (calendar 18, cal_a4 8), a
            // postcard (postcards 0, direct_postcard 5, card 22), a photo print (photoprint 10), a poster (poster 40),
            // a wall decoration (wallDeco 0x10000) in the poster's format, a photo screen (photoscreen 53) of 40 x 30
            // cm, a greeting card (greetingCard 105), the creative print and the advent calendar under the ids the
            // app's start screen offers them by (7154: printCreative 44 in 10erC 46; 9417: adventCalendar 106); ids
            // from 5000 to 6999 have no transfer at the ordering server stand-in
            st.execute("INSERT INTO production_definitions VALUES (1001, 1, '/manuals/1001.xml'),"
                    + " (1101, 2, '/manuals/1101.xml'), (1201, 3, '/manuals/1201.xml'), (1301, 4, '/manuals/1301.xml'),"
                    + " (1401, 5, '/manuals/1401.xml'), (1601, 7, '/manuals/1401.xml'), (1701, 8, '/manuals/1701.xml'),"
                    + " (7154, 9, '/manuals/7154.xml'), (9417, 6, '/manuals/9417.xml'), (1801, 10, '/manuals/1801.xml')");
            st.execute("INSERT INTO article_categories VALUES (1001, 15), (1001, 14), (1101, 18), (1101, 8), (1201, 0), (1301, 10),"
                    + " (1201, 5), (1201, 22), (1401, 40), (1601, 65536), (1701, 105), (7154, 44), (7154, 46), (9417, 106),"
                    + " (1801, 53)");
            // the app's standard photo prints (10 x 15, 13 x 18), which prints begun from the start screen start with
            st.execute("INSERT INTO production_definitions VALUES (9011, 4, '/manuals/9011.xml'), (9009, 4, '/manuals/9009.xml')");
            st.execute("INSERT INTO article_categories VALUES (9011, 10), (9009, 10)");
            // the calendar design the calendar assistant offers (its first style), read again when a calendar is opened
            st.execute("INSERT INTO styles VALUES ('CAL-A4-1', 8, '/styles/CAL-A4-1.xml')");
            st.execute("INSERT INTO article_papers VALUES (1001, 'print_matt'), (1101, 'calendar_photopaper_glossy')");
            st.execute("INSERT INTO article_covers VALUES (1001, 'hard')");
        }
        byte[] bytes = Files.readAllBytes(new File(build, "cwresources.h2.db").toPath());
        File zip = new File(dir, md5(bytes) + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("cwresources.h2.db"));
            out.write(bytes);
            out.closeEntry();
        }
        System.out.println("resource set " + zip + ": database MD5 " + md5(bytes) + ", size " + bytes.length
                + ", zip size " + zip.length());
        return zip;
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The files of the "cw" store of the set (paths in the store). */
    static final String[] STORE_FILES = {"manuals/1001.xml", "manuals/1101.xml", "manuals/1201.xml", "manuals/1301.xml",
            "manuals/1401.xml", "manuals/1701.xml", "manuals/1801.xml", "manuals/7154.xml", "manuals/9417.xml", "manuals/9011.xml",
            "manuals/9009.xml",
            "address_layouts/field-definitions.xml", "address_layouts/address-layouts-INT.xml",
            "address_layouts/address-layouts-default.xml", "styles/CAL-A4-1.xml", "cw/layout_metas.lm", "cw/layouts/front-1", "raw/white.png",
            "raw/fpc52_stamp.png", "raw/artwork_postcard_fpc52.png", "raw/motive_postcard_01.png"};

    /**
     * Puts the set's "cw" store files into the store folder (where the resources module opens it), keeping what the
     * store holds else.
     */
    public static void installStore(File storeDir) throws IOException {
        com.brilaro.wiz.connector.datasource.WIZDataSource store =
                com.brilaro.wiz.connector.datasource.WIZDataSource.createOrOpen("cw", storeDir).get();
        try {
            for (String f : STORE_FILES) {
                try (InputStream in = ResourceSet.class.getResourceAsStream(RELEASE + "cw/" + f)) {
                    if (in == null) {
                        throw new IOException("the resource set lacks " + f);
                    }
                    std.datasource.DS.writeBytes(store, std.datasource.abstractions.dao.Path.create(f.split("/")), in.readAllBytes())
                            .assertOk();
                }
            }
        } finally {
            store.destroy();
        }
    }

    /**
     * @return the released set's zip (named as the app expects it), or null when the class path holds none
     */
    public static byte[] released(String zipName) throws IOException {
        try (InputStream in = ResourceSet.class.getResourceAsStream(RELEASE + zipName)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    public static void main(String[] args) throws Exception {
        build(new File(args.length > 0 ? args[0] : "."));
    }
}
