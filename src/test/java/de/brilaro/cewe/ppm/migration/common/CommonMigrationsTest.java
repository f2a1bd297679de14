package de.brilaro.cewe.ppm.migration.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class CommonMigrationsTest {

    private static final String OLD_DOCUMENT = "<document articleId='6805'><group id='Cover'>"
            + "<subgroup id='USER_3'>"
            + "<area id='a1' type='Image' flags='FIXED_Z,FIXED_ROTATION' state='ERR_RES_MISSING'>"
            + "<image src='vfs://cw/qrcode/video1.png'/></area>"
            + "<area id='a2' type='Spen' z='1'><spen src='vfs://data/pen1.png'/></area>"
            + "<area id='t1' type='Html' z='2'><html><![CDATA[<p>unclosed <b>bold</p>]]></html></area>"
            + "<area id='d1' type='Drawing' z='3'><drawing/><markers><marker ns='AREA_SET_ENTANGLED' value='lonely'/></markers></area>"
            + "</subgroup></group></document>";

    private static ProjectDocumentBook migrate(File dir, ProjectProcessor<None>... steps) throws Exception {
        DataSource ds = VFS.subDataSource("prj", dir).get();
        for (ProjectProcessor<None> step : steps) {
            Result<None, DSErr> r = ds.execute(DataSource.IsolationLevel.Best, step::apply);
            assertTrue(r.toString(), r.isOk());
        }
        byte[] xml = Files.readAllBytes(new File(dir, "project.ppm").toPath());
        ProjectDocumentBook doc = new XMLUnmarshaller().unmarshal(
                XMLHelper.load(new String(xml, StandardCharsets.UTF_8)).getDocumentElement(), ProjectDocumentBook.class);
        doc.scanDocument();
        return doc;
    }

    /** A 2015 page document is brought to the current model by the common migrations in their order. */
    @Test
    @SuppressWarnings("unchecked")
    public void oldDocumentIsMigrated() throws Exception {
        File dir = Files.createTempDirectory("ppm").toFile();
        Files.write(new File(dir, "project.ppm").toPath(), OLD_DOCUMENT.getBytes(StandardCharsets.UTF_8));

        ProjectDocumentBook doc = migrate(dir, new Migrate_RemoveInvalidHtml(null), new Migrate_FlagsAndStatesToMarkers(null),
                new Migrate_SpenToImage(null), new Migrate_RemoveLonelyEntangledAreasDrawing(null),
                new Migrate_ChangeQRCodeDirectoryToRAW(null));

        Area a1 = doc.getArea("a1");
        assertTrue(a1.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_Z));
        assertTrue(a1.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ROTATION));
        assertTrue(a1.getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING));
        assertEquals(Id.create("cewe-raw", "qrcode", "video1.png"), a1.getAbstraction(AreaImage.class).getImage());

        Area a2 = doc.getArea("a2");
        assertEquals(AreaType.Image, a2.getType());
        assertEquals(Id.create("data", "pen1.png"), a2.getAbstraction(AreaImage.class).getImage());

        assertTrue(doc.getArea("t1").getAbstraction(AreaHtml.class).isEmpty());
        assertNull(doc.getArea("d1"));
        assertEquals(3, doc.getGroup(GroupId.Cover).getSortedAreas().size());
    }

    /** A 2016 document's smb photo and video ids lose the old host segment and keep their path. */
    @Test
    @SuppressWarnings("unchecked")
    public void smbIdsLoseTheirHost() throws Exception {
        File dir = Files.createTempDirectory("ppm").toFile();
        String old = "<document><group id='Cover'><subgroup id='USER_3'><area id='a1' type='Image'>"
                + "<image file='vfs://smb/nas/photos/a.jpg'/></area></subgroup></group>"
                + "<property th='de.brilaro.cewe.wdyppm.v1.PropertiesVideo'>{\"videoURI\":\"vfs://smb/nas/videos/v.mp4\"}</property>"
                + "</document>";
        Files.write(new File(dir, "project.ppm").toPath(), old.getBytes(StandardCharsets.UTF_8));

        ProjectDocumentBook doc = migrate(dir, new Migrate_RewriteVirtualFileSystemToDataSource(null),
                new Migrate_RewriteUrisInVideoProperties(null));
        String xml = new String(Files.readAllBytes(new File(dir, "project.ppm").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("file=\"vfs://smb/photos/a.jpg\""));
        assertEquals(Id.create("smb", "videos", "v.mp4"), doc.getProperties(PropertiesVideo.class).get(0).getVideoURI());
    }

    /** A current document is left as it is, and a project without page document (prints) is skipped. */
    @Test
    public void currentDocumentsAndPrintsStayUntouched() throws Exception {
        File dir = Files.createTempDirectory("ppm").toFile();
        String current = "<document><group id='Cover'><subgroup id='USER_3'><area id='t' type='Html'>"
                + "<html><![CDATA[<p>fine &nbsp; text</p>]]></html></area></subgroup></group></document>";
        Files.write(new File(dir, "project.ppm").toPath(), current.getBytes(StandardCharsets.UTF_8));
        long before = new File(dir, "project.ppm").lastModified();
        Thread.sleep(5);
        ProjectDocumentBook doc = migrate(dir, new Migrate_RemoveInvalidHtml(null), new Migrate_SpenToImage(null));
        assertEquals("<p>fine &nbsp; text</p>", doc.getArea("t").getAbstraction(AreaHtml.class).getHtml());
        assertEquals(before, new File(dir, "project.ppm").lastModified());

        File prints = Files.createTempDirectory("prints").toFile();
        DataSource ds = VFS.subDataSource("p", prints).get();
        assertTrue(ds.execute(DataSource.IsolationLevel.Best, new Migrate_SpenToImage(null)::apply).isOk());
        assertFalse(new File(prints, "project.ppm").exists());
        assertNotNull(ds);
    }
}
