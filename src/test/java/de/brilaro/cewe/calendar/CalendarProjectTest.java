package de.brilaro.cewe.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStylesV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Path;

/**
 * A wall calendar: made for a year, its month pages show that year's days, it is loaded again and
 * priced; a calendar stored in model version 1 (page backgrounds) is migrated to page styles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CalendarProjectTest {

    private static final int ARTICLE = 5120;

    private static Plane plane(PlaneType type, float l, float t, float w, float h) {
        Plane p = new Plane();
        p.setPlaneId(type.name());
        p.setLeft(l);
        p.setTop(t);
        p.setWidth(w);
        p.setHeight(h);
        return p;
    }

    private static DS_CalendarStyleV1 style(String name, String bg, boolean isDefault) {
        DS_CalendarStyleV1 s = new DS_CalendarStyleV1();
        s.setName(name);
        s.setColorBg(bg);
        s.setColorFont("#333333");
        s.setDefaultValue(isDefault);
        return s;
    }

    /** Article 5120 is an A3 portrait wall calendar; design "CAL-1" has a white and a red style. */
    private static CWResources resources() {
        ConstructionManualCalendar manual = new ConstructionManualCalendar();
        manual.setPlanes(Arrays.asList(plane(PlaneType.SinglePageCut, 0, 0, 2970, 4200),
                plane(PlaneType.SinglePageBleed, -30, -30, 3030, 4260), plane(PlaneType.SinglePageSafe, 100, 100, 2770, 4000)));
        DS_CalendarV1 design = new DS_CalendarV1();
        DS_CalendarStylesV1 styles = new DS_CalendarStylesV1();
        styles.setStyles(Arrays.asList(style("white", "#ffffff", true), style("red", "#cc0000", false)));
        design.setStyles(styles);
        ConstructionManualsProvider manuals = (ConstructionManualsProvider) Proxy.newProxyInstance(CalendarProjectTest.class.getClassLoader(),
                new Class<?>[]{ConstructionManualsProvider.class}, (proxy, method, args) -> {
                    if ((Integer) args[0] != ARTICLE) {
                        throw new EntityNotFoundException("no article " + args[0]);
                    }
                    return method.getName().equals("getConstructionManualCalendar") ? manual
                            : Scalar.UnitDensity.density(2, Scalar.UnitDensity.DotsPerMillimeter);
                });
        StyleProvider styleProvider = (StyleProvider) Proxy.newProxyInstance(CalendarProjectTest.class.getClassLoader(),
                new Class<?>[]{StyleProvider.class}, (proxy, method, args) -> {
                    if (!"CAL-1".equals(args[0])) {
                        throw new EntityNotFoundException("no design " + args[0]);
                    }
                    return design;
                });
        return (CWResources) Proxy.newProxyInstance(CalendarProjectTest.class.getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getVFSPool") ? DataSourcePool.create()
                        : method.getName().equals("getConstructionManualsProvider") ? manuals
                        : method.getName().equals("getStyleProvider") ? styleProvider : null);
    }

    private static CalendariumSettings settings(int year, CalendariumSettings.Month start) {
        CalendariumSettings s = new CalendariumSettings();
        s.setStartYear(year);
        s.setStartMonth(start);
        s.setLocale(Locale.GERMANY);
        s.setDesignId("CAL-1");
        return s;
    }

    private static CWWorkspace workspace() throws Exception {
        CWWorkspace ws = CWWorkspace.open(Files.createTempDirectory("ws").toFile(), resources(), DataSourcePool.create(), "device-1").get();
        ws.addProjectModelKinds(CWProjectCalendar.class);
        return ws;
    }

    private static String calendarium(CWProjectCalendar prj, GroupId page) {
        return DS.readText(prj.getData(), Path.create(CalendarEditor.CALENDARIUM_DIR, page + ".svg"), "UTF-8").get();
    }

    /** The x position of the given day in a month grid. */
    private static float dayX(String svg, int day) {
        Matcher m = Pattern.compile("<text x=\"([0-9.]+)\"[^>]*>" + day + "</text>").matcher(svg);
        assertTrue("day " + day, m.find());
        return Float.parseFloat(m.group(1));
    }

    @Test
    public void calendarShowsTheDaysOfItsYear() throws Exception {
        CWWorkspace ws = workspace();
        CWProjectCalendar created = ws.create(CWProjectCalendar.class, "2028", DTProjectStatus.ProjectStatus.Normal).get();
        created.initEmpty(ARTICLE, "Family 2028", "", settings(2028, CalendariumSettings.Month.JANUARY), false);
        created.destroy();

        CWProjectCalendar prj = (CWProjectCalendar) ws.load(created.getId()).get();
        ProjectDocumentCalendar doc = prj.getModel().get();
        assertEquals(13, doc.getGroups().size());
        assertEquals("white", doc.getSettings().getDesignStyle(GroupId.getMonth(5)).getStyleId());

        // 2028 is a leap year; 1 January 2028 is a Saturday, the sixth column of a German week
        String january = calendarium(prj, GroupId.getMonth(1));
        assertTrue(january.contains("Januar 2028"));
        float column = (doc.getArea(CalendarEditor.UID_CALENDARIUM + GroupId.getMonth(1)).getWidth()) / 7f;
        assertEquals(5.5f * column, dayX(january, 1), 0.2f);
        String february = calendarium(prj, GroupId.getMonth(2));
        assertTrue(february.contains(">29</text>"));
        assertFalse(february.contains(">30</text>"));
        assertTrue(calendarium(prj, GroupId.Cover).contains(">2028</text>"));

        List<OrderPosition> price = prj.createXTCIConverter().convert(prj, 1);
        assertEquals(Integer.valueOf(ARTICLE), price.get(0).getArtId());

        // the order text carries each month's calendarium as SVG
        File out = Files.createTempDirectory("order").toFile();
        ProducerContext ctx = new ProducerContext(prj.getCWResources(), new HashMap<String, TxTObject>(), prj, out, 1f,
                ProducerContext.FileType.JPG, 90, new ProgressCallback<XTCIFulfillmentProcessor.FulfillmentProgress>() {
                    @Override
                    public void notifyProgress(XTCIFulfillmentProcessor.FulfillmentProgress p) {
                    }

                    @Override
                    public boolean isInterrupted() {
                        return false;
                    }

                    @Override
                    public void interrupt() {
                    }
                }, true);
        List<OrderPosition> order = prj.createXTCIProducer().produce(ctx, 1);
        assertEquals(1, order.size());
        StringBuilder svgs = new StringBuilder();
        for (OrderPositionPart part : order.get(0).getParts().getParts()) {
            if (part.getFilename() != null && part.getFilename().endsWith(".svg")) {
                svgs.append(new String(Files.readAllBytes(new File(part.getFilename()).toPath()), "UTF-8"));
            }
        }
        assertTrue(svgs.toString().contains("Februar 2028") && svgs.toString().contains("Dezember 2028"));
        prj.destroy();
    }

    /** A calendar starting in a later month runs into the next year. */
    @Test
    public void calendarStartingInSeptemberEndsInAugustOfTheNextYear() throws Exception {
        CWWorkspace ws = workspace();
        CWProjectCalendar prj = ws.create(CWProjectCalendar.class, "school", DTProjectStatus.ProjectStatus.Normal).get();
        prj.initEmpty(ARTICLE, "school year", "", settings(2027, CalendariumSettings.Month.SEPTEMBER), true);
        assertTrue(calendarium(prj, GroupId.getMonth(1)).contains("September 2027"));
        assertTrue(calendarium(prj, GroupId.getMonth(12)).contains("August 2028"));
        // with firstPageEmpty the cover carries no calendarium
        assertTrue(DS.readText(prj.getData(), Path.create(CalendarEditor.CALENDARIUM_DIR, GroupId.Cover + ".svg"), "UTF-8").hasErr());
        prj.destroy();
    }

    @Test
    public void calendarOfModelVersionOneGetsPageStylesFromItsBackgrounds() throws Exception {
        CWWorkspace ws = workspace();
        CWProjectCalendar created = ws.create(CWProjectCalendar.class, "old", DTProjectStatus.ProjectStatus.Normal).get();
        created.initEmpty(ARTICLE, "old", "", settings(2016, CalendariumSettings.Month.JANUARY), false);
        DataSource data = created.getData();
        String ppm = DS.readText(data, Path.create("project.ppm"), "UTF-8").get();
        // version 1 kept the background colour of each page (cover first) instead of page styles
        String v1 = ppm.replaceAll("<styles [^>]*/>", "").replace("</settings>",
                "<backgroundColor>#ffffff</backgroundColor><backgroundColor>#cc0000</backgroundColor></settings>");
        assertFalse(v1.contains("<styles "));
        Result<?, DSErr> written = data.execute(DataSource.IsolationLevel.Best, tx ->
                DS.writeText(tx, Path.create("project.ppm"), "UTF-8", v1).ifOk(none -> Scrapers.writeProjectVersion(tx, 1)));
        assertTrue(written.isOk());
        created.destroy();

        CWProjectCalendar prj = (CWProjectCalendar) ws.load(created.getId()).get();
        CalendariumSettings s = prj.getModel().get().getSettings();
        assertEquals("white", s.getDesignStyle(GroupId.Cover).getStyleId());
        assertEquals("red", s.getDesignStyle(GroupId.getMonth(1)).getStyleId());
        assertEquals(2016, s.getStartYear());
        assertTrue(prj.save(CWProject.SafeKind.User).isOk());
        prj.destroy();
    }
}
