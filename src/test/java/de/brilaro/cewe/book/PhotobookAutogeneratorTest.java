package de.brilaro.cewe.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * The photo book from the assistant: a square book of the chosen design style is made
 * from five photos; the auto generator clusters them by time and lays them out on the pages with
 * the style's layouts, titles the cover and spine, and the book is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookAutogeneratorTest {

    static final int ARTICLE = 1001;

    /** A photo of the size and colour, taken at the time (file time). */
    static Id photo(File dir, String name, int w, int h, int color, long time) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(f.setLastModified(time));
        return Id.create("photos", name);
    }

    static <T> T xml(Class<T> type, String xml) throws Exception {
        return new XMLUnmarshaller().unmarshal(XMLHelper.load(xml).getDocumentElement(), type);
    }

    /** Resources of one square photo book article: its manual, the layouts of one and two photos. */
    static CWResources resources() throws Exception {
        ConstructionManualPhotobook manual = xml(ConstructionManualPhotobook.class, "<manual version='1'>"
                + "<production printDensity='300'><page width='2100' height='2100' minWidth='2100' maxWidth='2100'"
                + " safeMarginHorizontal='60' safeMarginVertical='60' bleedMarginHorizontal='30' bleedMarginVertical='30'/>"
                + "<pages stepsSinglePages='2' min='4' max='8'/></production>"
                + "<design><assistent><imagesPerPage defaultImages='1' maxImages='2'/></assistent></design></manual>");
        Map<String, Template> templates = new HashMap<>();
        templates.put("one", xml(Template.class, "<template id='one'><layout width='100' height='100'>"
                + "<imagearea left='10' top='10' right='90' bottom='90'/></layout></template>"));
        templates.put("two", xml(Template.class, "<template id='two'><layout width='100' height='100'>"
                + "<imagearea left='5' top='10' right='48' bottom='90'/><imagearea left='52' top='10' right='95' bottom='90'/>"
                + "</layout></template>"));
        ConstructionManualsProvider manuals = (ConstructionManualsProvider) Proxy.newProxyInstance(
                PhotobookAutogeneratorTest.class.getClassLoader(), new Class<?>[]{ConstructionManualsProvider.class},
                (p, m, a) -> m.getName().equals("getConstructionManualPhotobook") ? manual
                        : m.getName().endsWith("Density") ? com.brilaro.wdg.Scalar.UnitDensity.density(150, com.brilaro.wdg.Scalar.UnitDensity.DotsPerInch)
                        : null);
        ArticleProvider articles = (ArticleProvider) Proxy.newProxyInstance(PhotobookAutogeneratorTest.class.getClassLoader(),
                new Class<?>[]{ArticleProvider.class}, (p, m, a) -> m.getName().equals("getArticleCategories")
                        ? Arrays.asList(ArticleCategory.Photobook, ArticleCategory.Quadratic)
                        : m.getName().equals("getPageStep") ? 2 : null);
        LayoutProvider layouts = (LayoutProvider) Proxy.newProxyInstance(PhotobookAutogeneratorTest.class.getClassLoader(),
                new Class<?>[]{LayoutProvider.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getTemplateIdsByFilter":
                            // the filters ask for image areas from..to; layouts of that many photos
                            List<String> ids = new ArrayList<>();
                            for (Object f : (List<?>) a[0]) {
                                if (f instanceof LayoutProvider.FilterBetween && f.toString().contains("ImageAreas")) {
                                    int n = ((LayoutProvider.FilterBetween) f).getMin();
                                    ids.add(n == 1 ? "one" : "two");
                                }
                            }
                            return ids;
                        case "getTemplateById":
                            return templates.get(a[0]);
                        default:
                            return null;
                    }
                });
        return (CWResources) Proxy.newProxyInstance(PhotobookAutogeneratorTest.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getVFSPool":
                            return DataSourcePool.create();
                        case "getConstructionManualsProvider":
                            return manuals;
                        case "getArticleProvider":
                            return articles;
                        case "getLayoutProvider":
                            return layouts;
                        default:
                            return null;
                    }
                });
    }

    static DesignStyleV2 style() throws Exception {
        return xml(DesignStyleV2.class, "<designstyle><header><designElementId>900</designElementId><gsel>yes</gsel><id>77</id>"
                + "<language value='en'><name>Summer</name><description>Light</description></language></header>"
                + "<pages><undefinedpage template='page'/></pages>"
                + "<templates><template name='page' ruleset='base'><orientation type='square' layoutCollections='lc'/></template></templates>"
                + "<rulesets><ruleset name='base'><backgrounds><background id='sand'/></backgrounds></ruleset></rulesets></designstyle>");
    }

    /** Five photos over five days in a folder served as data source "photos". */
    static List<Id> photos(File dir) throws Exception {
        long day = 24L * 3600 * 1000, t0 = 1_600_000_000_000L;
        return Arrays.asList(
                photo(dir, "a.jpg", 400, 300, 0xFFC62828, t0),
                photo(dir, "b.jpg", 300, 400, 0xFF2E7D32, t0 + 60_000),
                photo(dir, "c.jpg", 400, 300, 0xFF1565C0, t0 + day),
                photo(dir, "d.jpg", 400, 400, 0xFFF9A825, t0 + day + 60_000),
                photo(dir, "e.jpg", 400, 300, 0xFF6A1B9A, t0 + 5 * day));
    }

    /** A workspace whose projects read photos from the folder. */
    static CWWorkspace workspace(File photoDir) throws Exception {
        DataSourcePool pool = DataSourcePool.create(VFS.subDataSource("photos", photoDir).get());
        CWWorkspace ws = CWWorkspace.open(Files.createTempDirectory("ws").toFile(), resources(), pool, "device-1").get();
        ws.addProjectModelKinds(CWProjectBook.class);
        return ws;
    }

    /** A book of 4 pages made from the photos as the assistant's auto generator does. */
    static CWProjectBook generate(CWWorkspace ws, List<Id> photos) throws Exception {
        CWProjectBook book = ws.create(CWProjectBook.class, "Summer", DTProjectStatus.ProjectStatus.Normal).get();
        // native graphics set up their JNI classes on first use, which must be this thread
        de.brilaro.cewe.book.layout.ImageEvaluator.evaluateFaces(new com.brilaro.wdg.FaceDetector(), book.getDSPool(), photos.get(0), 480);
        TreeMap<String, BookAssistent.PhotoEntry> metas = new TreeMap<>();
        List<WizardImageItem> items = BookAssistent.getWizardItems(book.getDSPool(), photos, metas, null);
        assertEquals(photos.size(), items.size());
        // 4 pages, at most 2 photos each
        book.autoGenerateProduct(ArticleCategory.Quadratic, ARTICLE, "Summer", "Summer 2020", 4, style(), new ArrayList<>(photos),
                4, 2, null, items, metas);
        return book;
    }

    @Test
    public void bookOfFivePhotosIsLaidOutTitledAndSaved() throws Exception {
        File dir = Files.createTempDirectory("photos").toFile();
        List<Id> photos = photos(dir);
        CWWorkspace ws = workspace(dir);
        CWProjectBook book = generate(ws, photos);

        ProjectDocumentBook doc = book.getModel().get();
        assertEquals("900", doc.getDesignStyle());
        // cover and 3 double pages for 4 inner pages
        assertEquals(4, doc.getGroups().size());
        Set<Id> placed = new HashSet<>();
        for (Group g : doc.getGroups()) {
            for (Area a : g.getSortedAreas()) {
                AreaImage img = a.getAbstraction(AreaImage.class);
                if (img != null && !img.isEmpty()) {
                    placed.add(img.getImage());
                    float[] m = new float[9];
                    img.getImageMatrix(m);
                    // cropped to fill its area
                    assertTrue(m[0] * img.getImageWidth() >= a.getWidth() - 0.5f);
                    assertTrue(m[4] * img.getImageHeight() >= a.getHeight() - 0.5f);
                }
            }
        }
        assertEquals(new HashSet<>(photos), placed);
        // the style's cover layout got one of the photos
        boolean coverPhoto = false;
        for (Area a : doc.getGroup(GroupId.Cover).getSortedAreas()) {
            coverPhoto |= a.getAbstraction(AreaImage.class) != null && photos.contains(a.getAbstraction(AreaImage.class).getImage());
        }
        assertTrue(coverPhoto);
        // the pages got the style's background
        assertFalse(doc.getGroup(GroupId.getDoublePage(1)).getSubGroup(de.brilaro.cewe.wdyppm.v1.SubGroupId.BACKGROUND())
                .getSortedAreas().isEmpty());
        assertNotNull(doc.getArea(BookEditor.ID_SPINE_TEXT));
        // the first spread is used on its right page only
        assertEquals(doc.getPlaneBounds(GroupId.getDoublePage(0), PlaneType.RightPageBleed),
                doc.getPlaneBounds(GroupId.getDoublePage(0), PlaneType.Spawn));

        String id = book.getId();
        book.destroy();
        CWProjectBook again = ws.load(CWProjectBook.class, id).get();
        assertEquals(doc.getGroups().size(), again.getModel().get().getGroups().size());
        assertEquals(doc.getAreaCount(), again.getModel().get().getAreaCount());
        again.destroy();
    }
}
