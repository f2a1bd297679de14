package de.brilaro.cewe.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.RectF;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative.ConstructionManualPrintCreative;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.datasource.DS;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The page products besides the calendar: each is made, given a photo or a design, saved, opened
 * again and priced (poster, wall decoration, card with a design, advent calendar, creative print).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageProductsTest {

    private static final int POSTER = 7142, WALLDECO = 8811, CARD = 6610, ADVENT = 9417, CREATIVE = 7154;

    private static <T> T manual(Class<T> type, String body) throws Exception {
        return new XMLUnmarshaller().unmarshal(XMLHelper.load("<manual version=\"3\">" + body + "</manual>").getDocumentElement(), type);
    }

    private static String planes(int w, int h) {
        return "<plane id=\"SinglePageCut\" left=\"0\" top=\"0\" width=\"" + w + "\" height=\"" + h + "\"/>"
                + "<plane id=\"SinglePageBleed\" left=\"-20\" top=\"-20\" width=\"" + (w + 40) + "\" height=\"" + (h + 40) + "\"/>"
                + "<plane id=\"SinglePageSafe\" left=\"50\" top=\"50\" width=\"" + (w - 100) + "\" height=\"" + (h - 100) + "\"/>";
    }

    private static final String PAGE = "<production printDensity=\"300\"><page width=\"3000\" height=\"2000\" minWidth=\"2000\" "
            + "safeMarginHorizontal=\"50\" safeMarginVertical=\"50\" bleedMarginHorizontal=\"20\" bleedMarginVertical=\"20\"/></production>";

    private CWResources resources(WIZDataSource store) throws Exception {
        ConstructionManualPoster poster = manual(ConstructionManualPoster.class, planes(2000, 8000));
        ConstructionManualCard card = manual(ConstructionManualCard.class, planes(1480, 1050));
        ConstructionManualAdventCalendar advent = manual(ConstructionManualAdventCalendar.class, PAGE);
        ConstructionManualPrintCreative creative = manual(ConstructionManualPrintCreative.class, PAGE
                + "<editor><ratios><ratio numerator=\"3\" denominator=\"2\"/></ratios></editor>");
        ConstructionManualsProvider manuals = (ConstructionManualsProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConstructionManualsProvider.class}, (proxy, method, args) -> {
                    int id = (Integer) args[0];
                    switch (method.getName()) {
                        case "getConstructionManualPoster":
                            if (id == POSTER || id == WALLDECO) return poster;
                            break;
                        case "getConstructionManualCard":
                            if (id == CARD) return card;
                            break;
                        case "getConstructionManualAdventCalendar":
                            if (id == ADVENT) return advent;
                            break;
                        case "getConstructionManualsPrintCreative":
                            if (id == CREATIVE) return creative;
                            break;
                    }
                    throw new EntityNotFoundException("no " + method.getName() + " " + id);
                });
        ArticleProvider articles = (ArticleProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ArticleProvider.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getArticleCategories")) {
                        if (args == null) {
                            return Arrays.asList(ArticleCategory.PrintCreative, ArticleCategory.AdventCalendar);
                        }
                        int id = (Integer) args[0];
                        return id == ADVENT ? Collections.singletonList(ArticleCategory.AdventCalendar)
                                : id == CREATIVE ? Arrays.asList(ArticleCategory.PrintCreative, ArticleCategory.Poster) : Collections.emptyList();
                    }
                    if (method.getName().equals("getArticles")) {
                        return args != null && args[0] == ArticleCategory.PrintCreative ? Collections.singletonList(CREATIVE) : Collections.emptyList();
                    }
                    return null;
                });
        return (CWResources) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getVFSPool":
                            return DataSourcePool.create();
                        case "getConstructionManualsProvider":
                            return manuals;
                        case "getArticleProvider":
                            return articles;
                        case "getResources":
                            return store;
                        default:
                            return null;
                    }
                });
    }

    private CWResources mResources;

    private CWWorkspace workspace() throws Exception {
        WIZDataSource store = WIZDataSource.createOrOpen("cw", Files.createTempDirectory("cw").toFile()).get();
        mResources = resources(store);
        CWWorkspace ws = CWWorkspace.open(Files.createTempDirectory("ws").toFile(), mResources,
                DataSourcePool.create(VFS.subDataSource("photos", Files.createTempDirectory("photos").toFile()).get()), "device-1").get();
        ws.addProjectModelKinds(CWProjectPoster.class, CWProjectWallDeco.class, CWProjectCard.class, CWProjectAdventCalendar.class,
                CWProjectPrintCreative.class);
        return ws;
    }

    private static void givePhoto(Area area) {
        area.getAbstraction(AreaImage.class).setImage(Id.create("photos", "holiday.jpg"), 4000, 3000);
    }

    private static int priced(CWProject<?> prj) throws Exception {
        List<OrderPosition> positions = prj.createXTCIConverter().convert(prj, 1);
        assertEquals(1, positions.size());
        return positions.get(0).getArtId();
    }

    @Test
    public void posterAndWallDecoAreMadeInTheirFormatsReopenedAndPriced() throws Exception {
        CWWorkspace ws = workspace();
        CWProjectPoster poster = ws.create(CWProjectPoster.class, "poster", DTProjectStatus.ProjectStatus.Normal).get();
        poster.initEmpty(POSTER, "panorama", UtilWDYPPM.Orientation.LANDSCAPE);
        givePhoto(poster.getModel().get().getGroup(GroupId.Page0).getSortedAreas().get(0));
        assertTrue(poster.save(CWProject.SafeKind.User).isOk());
        CWProjectPoster reopened = (CWProjectPoster) ws.load(poster.getId()).get();
        RectF cut = reopened.getModel().get().getPlaneBounds(GroupId.Page0, PlaneType.SinglePageCut);
        // the portrait 20x80 poster turned to landscape
        assertEquals(8000f, cut.width(), 0.01f);
        assertEquals(Id.create("photos", "holiday.jpg"), reopened.getModel().get().getGroup(GroupId.Page0).getSortedAreas().get(0)
                .getAbstraction(AreaImage.class).getImage());
        assertEquals(POSTER, priced(reopened));

        CWProjectWallDeco deco = ws.create(CWProjectWallDeco.class, "deco", DTProjectStatus.ProjectStatus.Normal).get();
        deco.initEmpty(WALLDECO, "canvas", UtilWDYPPM.Orientation.PORTRAIT);
        assertEquals(8000f, deco.getModel().get().getPlaneBounds(GroupId.Page0, PlaneType.SinglePageCut).height(), 0.01f);
        CWProjectWallDeco decoAgain = (CWProjectWallDeco) ws.load(deco.getId()).get();
        assertEquals(WALLDECO, priced(decoAgain));
    }

    @Test
    public void cardGetsItsDesignOnEachSide() throws Exception {
        CWWorkspace ws = workspace();
        // the design: artworks of the front and of the inner right side
        WIZDataSource store = mResources.getResources();
        assertTrue(DS.writeBytes(store, Path.create("designs", "elements", "4711", "Exterior_Front0.png"), new byte[]{1, 2, 3}).isOk());
        assertTrue(DS.writeBytes(store, Path.create("designs", "elements", "4711", "Interior_Back0.png"), new byte[]{4, 5}).isOk());
        DesignsProvider.DesignDefinition def = new DesignsProvider.DesignDefinition() {
            public String getDesignId() { return "spring"; }
            public Path getDesignPath() { return Path.create("designs", "elements", "4711"); }
            public int getSupportedProduct() { return CARD; }
            public int getDesignElementId() { return 4711; }
        };

        CWProjectCard card = ws.create(CWProjectCard.class, "card", DTProjectStatus.ProjectStatus.Normal).get();
        ProjectDocumentCard doc = new ProjectDocumentCard();
        new CardEditor(mResources, doc).initEmpty(CARD);
        Design design = new Design(mResources, def);
        design.applyToPPM(mResources, doc, CardEditor.SIDES, card.getData());
        doc.setDesign(0, design.getDesignElementId());
        card.setModel(doc);
        assertTrue(card.save(CWProject.SafeKind.User).isOk());

        CWProjectCard reopened = (CWProjectCard) ws.load(card.getId()).get();
        ProjectDocumentCard d = reopened.getModel().get();
        assertEquals(4711, d.getDesign(0));
        Id front = d.getArea("design_Exterior_Front0").getAbstraction(AreaProductionBackground.class).getBackground();
        assertEquals(3, DS.readBytes(reopened.getData(), Path.create("design", "Exterior_Front0.png")).get().length);
        assertNotNull(front);
        assertTrue(d.getArea("design_Interior_Front0") == null);
        assertEquals(CARD, priced(reopened));
    }

    @Test
    public void adventCalendarAndCreativePrintAreMadeReopenedAndPriced() throws Exception {
        CWWorkspace ws = workspace();
        CWProjectAdventCalendar advent = ws.create(CWProjectAdventCalendar.class, "advent", DTProjectStatus.ProjectStatus.Normal).get();
        advent.initEmpty(ADVENT, "advent", UtilWDYPPM.Orientation.DEFAULT);
        AdventCalendarEditor.edit(mResources, advent.getModel().get());
        givePhoto(advent.getModel().get().getGroup(GroupId.Cover).getSortedAreas().get(0));
        assertTrue(advent.save(CWProject.SafeKind.User).isOk());
        CWProjectAdventCalendar adventAgain = (CWProjectAdventCalendar) ws.load(advent.getId()).get();
        assertEquals(3040f, adventAgain.getModel().get().getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed).width(), 0.01f);
        assertEquals(ADVENT, priced(adventAgain));

        CWProjectPrintCreative creative = ws.create(CWProjectPrintCreative.class, "prints", DTProjectStatus.ProjectStatus.Normal).get();
        creative.initEmpty("creative prints");
        PrintCreativeEditor editor = PrintCreativeEditor.edit(mResources, creative.getModel().get());
        editor.addPrint(CREATIVE);
        assertTrue(creative.save(CWProject.SafeKind.User).isOk());
        CWProjectPrintCreative creativeAgain = (CWProjectPrintCreative) ws.load(creative.getId()).get();
        List<OrderPosition> positions = creativeAgain.createXTCIConverter().convert(creativeAgain, 1);
        // one order position per printed page
        assertEquals(2, positions.size());
        assertEquals(Integer.valueOf(CREATIVE), positions.get(1).getArtId());
    }
}
