package de.brilaro.cewe.wdyppm.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilaro.wdg.RectF;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument.ValidationException;
import de.brilaro.core.lang.Objects;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

import std.datasource.abstractions.dao.Id;

public class ProjectDocumentTest {

    private static ProjectDocumentBook createBook() {
        ProjectDocumentBook book = ProjectDocumentBook.createEmpty();
        book.setArticleId("6805");
        book.setDesignStyle("classic");
        book.addGroup(GroupId.Cover);
        book.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, 2100, 2970)));
        Area img = book.addArea(GroupId.Cover, SubGroupId.USER(), "img1", AreaType.Image);
        img.set(new RectF(100, 100, 1100, 800));
        img.getAbstraction(AreaImage.class).setImage(Id.create("photos", "holiday", "beach.jpg"));
        img.getAbstraction(AreaImage.class).setImageMatrix(new float[]{0.5f, 0, 0, 0, 0.5f, 0, 0, 0, 1});
        img.getMarkers().get(Markers.Namespace.AREA_SET_META).put("video-1");
        img.getAbstraction(AreaImage.class).setImageEffects(java.util.Collections.singletonList(((com.brilaro.wdg.filter.Template<?>)
                com.brilaro.wdg.filter.ImageFilterFactory.getFilter("sepia").getTemplates().get(0)).modifiableSettings()));
        Area text = book.addArea(GroupId.Cover, SubGroupId.USER_FOREGROUND(), "txt1", AreaType.Html);
        text.getAbstraction(AreaHtml.class).setHtml("<p style=\"font-family:Ubuntu\">Hello ${name}</p>");
        book.addArea(GroupId.Cover, SubGroupId.BACKGROUND(), "bg", AreaType.ProductionBackground);
        book.getProperties(PropertiesVideo.class).add(new PropertiesVideo("video-1", Id.create("videos", "clip.mp4")));
        return book;
    }

    private static String toXml(ProjectDocument doc) throws Exception {
        Document xml = XMLHelper.createDocument("document");
        new XMLMarshaller().marshal(xml.getDocumentElement(), doc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLHelper.transform(xml, out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** A book with pages, layers, areas and a video is written as XML and read back equal. */
    @Test
    public void documentRoundTripsThroughXml() throws Exception {
        ProjectDocumentBook book = createBook();
        String xml = toXml(book);

        ProjectDocumentBook loaded = new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), ProjectDocumentBook.class);
        loaded.scanDocument();

        assertEquals(book, loaded);
        assertEquals(Objects.getHash(book), Objects.getHash(loaded));
        assertEquals(toXml(book), toXml(loaded));
        Group cover = loaded.getGroup(GroupId.Cover);
        assertSame(GroupId.Cover, cover.getId());
        List<Area> areas = cover.getSortedAreas();
        assertEquals("bg", areas.get(0).getId());
        assertEquals("img1", areas.get(1).getId());
        assertEquals("txt1", areas.get(2).getId());
        assertSame(cover, areas.get(1).getParentGroup());
        assertEquals(Id.create("photos", "holiday", "beach.jpg"), areas.get(1).getAbstraction(AreaImage.class).getImage());
        assertEquals(508f, areas.get(1).getAbstraction(AreaImage.class).getDPI(), 0.01f);
        // the photo's effect is kept
        assertEquals("sepia", areas.get(1).getAbstraction(AreaImage.class).getImageEffects().get(0).filterId().get());
        assertEquals(new RectF(0, 0, 2100, 2970), loaded.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageCut));
        assertEquals("classic", loaded.getDesignStyle());
        assertEquals(6805, loaded.getArticleIdAsInt());

        DTDependencies.CCWDependencies deps = new DTDependencies.CCWDependencies();
        loaded.gatherDependencies(deps);
        assertEquals("Ubuntu", deps.getFonts()[0]);
        assertEquals("classic", deps.getDesignStyles()[0]);
    }

    /** A copy is deep: changing it leaves the original and its hash alone. */
    @Test
    public void copyIsDeepAndHashFollowsChanges() {
        ProjectDocumentBook book = createBook();
        String hash = Objects.getHash(book);
        ProjectDocumentBook copy = ProjectDocumentBook.createCopy(book);
        assertEquals(book, copy);
        assertNotSame(book.getArea("img1"), copy.getArea("img1"));

        copy.getArea("img1").getAbstraction(AreaImage.class).setImage(null);
        copy.removeArea("txt1");

        assertEquals(hash, Objects.getHash(book));
        assertNotEquals(hash, Objects.getHash(copy));
        assertEquals(3, book.getAreaCount());
        assertEquals(2, copy.getAreaCount());
        assertTrue(copy.getArea("img1").getAbstraction(AreaImage.class).isEmpty());
    }

    /** A copy keeps the referenced (alternative production) contents, so they are saved with it. */
    @Test
    public void copyKeepsReferencedContents() throws Exception {
        ProjectDocumentBook book = createBook();
        book.getProperties(PropertiesReferencedContent.class).add(new PropertiesReferencedContent("alt-1", "designs/cover.pdf", "c1", 6805, null));
        ProjectDocumentBook copy = ProjectDocumentBook.createCopy(book);
        assertEquals(toXml(book), toXml(copy));
    }

    /** Group ids are interned and order pages by number; unknown groups and used ids are refused. */
    @Test
    public void groupIdsAndRefusals() {
        assertSame(GroupId.getSinglePage(3), GroupId.fromString("Page3"));
        assertEquals(3, GroupId.fromString("Page3").getLogicalPageNumber());
        assertTrue(GroupId.getSinglePage(2).compareTo(GroupId.getSinglePage(10)) < 0);
        assertEquals(-1, GroupId.Cover.getLogicalPageNumber());

        ProjectDocumentBook book = createBook();
        try {
            book.addArea(GroupId.Cover, SubGroupId.USER(), "img1", AreaType.Image);
            fail("duplicate area id");
        } catch (IllegalArgumentException expected) {
        }
        try {
            book.addArea(GroupId.getSinglePage(7), SubGroupId.USER(), AreaType.Image);
            fail("missing group");
        } catch (IllegalArgumentException expected) {
        }
        book.removeGroup(GroupId.Cover, false);
        assertTrue(book.hasGroup(GroupId.Cover));
        book.removeGroup(GroupId.Cover, true);
        assertNull(book.getGroup(GroupId.Cover));
    }

    /** A creative print keeps its article per page; renaming onto a used page is refused. */
    @Test
    public void creativePrintDeclaresArticlePerPage() throws Exception {
        ProjectDocumentCreativePrint print = ProjectDocumentCreativePrint.createEmpty();
        print.addGroup(GroupId.Page0);
        print.addGroup(GroupId.getSinglePage(1));
        try {
            print.getArticleId();
            fail("document-wide article id");
        } catch (ValidationException expected) {
        }
        try {
            print.changeGroupId(GroupId.Page0, GroupId.getSinglePage(1));
            fail("target page exists");
        } catch (ValidationException expected) {
        }
        assertTrue(print.getCreativePrintsDeclarations().isEmpty());
        ProjectDocumentCreativePrint copy = ProjectDocumentCreativePrint.createCopy(print);
        assertEquals(print, copy);
    }
}
