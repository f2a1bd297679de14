package de.brilaro.cewe.calendar;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Edits the document of a calendar: a cover and twelve month pages (Month1 to Month12), each with
 * the planes of the article's construction manual and a photo; the month pages carry the
 * calendarium, an SVG grid of the month's days written into the project.
 */
public class CalendarEditor {

    /** Id prefix of the calendarium areas: "calendarium_Month1" ... */
    public static final String UID_CALENDARIUM = "calendarium_";
    public static final String CALENDARIUM_DIR = "calendarium";
    /** Share of the page (below the photo) the calendarium takes. */
    private static final float CALENDARIUM_SHARE = 0.3f;

    private final CWResources mResources;
    private ProjectDocumentCalendar mDocument;

    private CalendarEditor(CWResources resources, ProjectDocumentCalendar document) {
        mResources = resources;
        mDocument = document;
    }

    public static CalendarEditor edit(CWResources resources, ProjectDocumentCalendar document) {
        return new CalendarEditor(resources, document);
    }

    /**
     * A new calendar of the article: the cover and the twelve months with the manual's planes and
     * an empty photo each; the settings are kept (every page without a style gets the design's
     * default style). The calendarium files are written by {@link #updateCalendar}.
     */
    public static CalendarEditor create(CWResources resources, int articleId, String articleName, CalendariumSettings settings)
            throws EntityNotFoundException {
        ConstructionManualCalendar manual = resources.getConstructionManualsProvider().getConstructionManualCalendar(articleId);
        ProjectDocumentCalendar doc = ProjectDocumentCalendar.createEmpty();
        doc.setArticleId(articleId);
        doc.setVersionModel(1);
        doc.setVersionSpecification(manual.getVersion());
        CalendariumSettings s = CalendariumSettings.copy(settings);
        if (s.getDesignStyle(GroupId.Cover) == null) {
            String style = defaultStyleName(resources, s.getDesignId());
            if (style != null) {
                s.setDesignStyleForAll(style);
            }
        }
        doc.setSettings(s);
        for (GroupId g : pages()) {
            doc.addGroup(g);
            for (de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane p : manual.getPlanes()) {
                PlaneType type = PlaneType.fromString(p.getPlaneId());
                if (type != null) {
                    doc.putPlane(g, type, new Plane(type, p.asRectF()));
                }
            }
            RectF photo = photoRect(doc, g);
            if (photo != null) {
                doc.addArea(g, SubGroupId.USER(), AreaType.Image).set(photo);
            }
        }
        return new CalendarEditor(resources, doc);
    }

    /**
     * The cover, then the months 1 to 12.
     */
    public static List<GroupId> pages() {
        List<GroupId> l = new ArrayList<>();
        l.add(GroupId.Cover);
        for (int i = 1; i <= 12; i++) {
            l.add(GroupId.getMonth(i));
        }
        return l;
    }

    private static String defaultStyleName(CWResources resources, String designId) {
        if (designId == null) {
            return null;
        }
        try {
            List<DS_CalendarStyleV1> styles = resources.getStyleProvider().getDesignStyleCalendar(designId).getDefaultStyles();
            return styles.isEmpty() ? null : styles.get(0).getName();
        } catch (Exception e) {
            LoggerFactory.getLogger(CalendarEditor.class).warn("no calendar design {}", designId, e);
            return null;
        }
    }

    private static RectF pageRect(ProjectDocumentCalendar doc, GroupId g) {
        Plane p = doc.getPlane(g, PlaneType.SinglePageBleed);
        if (p == null) {
            p = doc.getPlane(g, PlaneType.SinglePageCut);
        }
        return p == null ? null : p.getInset().asRectF();
    }

    /**
     * The photo of a month page fills the page above the calendarium; the cover's fills the page.
     */
    private static RectF photoRect(ProjectDocumentCalendar doc, GroupId g) {
        RectF page = pageRect(doc, g);
        if (page == null || g == GroupId.Cover) {
            return page;
        }
        return new RectF(page.left, page.top, page.right, page.bottom - page.height() * CALENDARIUM_SHARE);
    }

    private static RectF calendariumRect(ProjectDocumentCalendar doc, GroupId g) {
        Plane safe = doc.getPlane(g, PlaneType.SinglePageSafe);
        RectF page = pageRect(doc, g);
        RectF r = safe != null ? safe.getInset().asRectF() : page;
        if (r == null) {
            return null;
        }
        float top = page.bottom - page.height() * CALENDARIUM_SHARE;
        return new RectF(r.left, Math.max(top, r.top), r.right, r.bottom);
    }

    public ProjectDocumentCalendar getDocument() {
        return mDocument;
    }

    public void setModel(ProjectDocumentCalendar document) {
        mDocument = document;
    }

    /**
     * The year and month (0 = January) the month page shows under the settings; null for the
     * cover and other pages.
     */
    public static int[] getYearAndMonth(CalendariumSettings settings, GroupId page) {
        int n = page.getLogicalPageNumber();
        if (page == GroupId.Cover || n < 1) {
            return null;
        }
        int m = settings.getStartMonth().getId() + n - 1;
        return new int[]{settings.getStartYear() + m / 12, m % 12};
    }

    /**
     * Takes over the settings and writes the calendarium of every month page (and, unless
     * firstPageEmpty, the year on the cover) as SVG into the project, placing or updating the
     * calendarium areas. Without rewrite nothing happens when the settings did not change.
     */
    public void updateCalendar(DataSourceTransaction tx, CalendariumSettings settings, boolean rewrite, boolean firstPageEmpty)
            throws IOException {
        if (!rewrite && settings.equals(mDocument.getSettings())) {
            return;
        }
        mDocument.setSettings(CalendariumSettings.copy(settings));
        DS_CalendarV1 design = null;
        if (settings.getDesignId() != null) {
            try {
                design = mResources.getStyleProvider().getDesignStyleCalendar(settings.getDesignId());
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("no calendar design {}", settings.getDesignId(), e);
            }
        }
        Locale locale = settings.getLocale() == null ? Locale.getDefault() : settings.getLocale();
        for (Group group : mDocument.getGroups()) {
            GroupId g = group.getId();
            String areaId = UID_CALENDARIUM + g;
            int[] ym = getYearAndMonth(settings, g);
            if (ym == null && (g != GroupId.Cover || firstPageEmpty)) {
                mDocument.removeArea(areaId);
                continue;
            }
            RectF r = g == GroupId.Cover ? coverTitleRect(g) : calendariumRect(mDocument, g);
            if (r == null) {
                continue;
            }
            DS_CalendarStyleV1 style = styleOf(design, settings, g);
            String svg = ym == null
                    ? CalendariumSvg.year(settings.getStartYear(), settings.getStartMonth().getId(), locale, r.width(), r.height(), style, fontOf(design, true))
                    : CalendariumSvg.month(ym[0], ym[1], locale, r.width(), r.height(), style, fontOf(design, false));
            Path path = Path.create(CALENDARIUM_DIR, g + ".svg");
            Result<?, DSErr> w = DS.writeText(tx, path, "UTF-8", svg);
            if (!w.isOk()) {
                throw new IOException(w.getErr().asException());
            }
            Result<DTO, DSErr> dto = DS.get(tx, path);
            if (!dto.isOk()) {
                throw new IOException(dto.getErr().asException());
            }
            Id id = dto.get().get(DTId.class).get();
            Area area = mDocument.getArea(areaId);
            if (area == null) {
                area = mDocument.addArea(g, SubGroupId.USER_FOREGROUND(), areaId, AreaType.SVGCalendarium);
            }
            area.set(r);
            area.getAbstraction(AreaSVG.class).setSVG(id);
        }
    }

    private RectF coverTitleRect(GroupId g) {
        RectF page = pageRect(mDocument, g);
        if (page == null) {
            return null;
        }
        float h = page.height() * 0.12f;
        return new RectF(page.left + page.width() * 0.1f, page.bottom - 2 * h, page.right - page.width() * 0.1f, page.bottom - h);
    }

    private static DS_CalendarStyleV1 styleOf(DS_CalendarV1 design, CalendariumSettings settings, GroupId g) {
        if (design == null || design.getStyles() == null) {
            return null;
        }
        CalendariumSettings.PageDesignStyle pds = settings.getDesignStyle(g);
        for (DS_CalendarStyleV1 s : design.getAllStyles()) {
            if (pds != null && s.getName() != null && s.getName().equals(pds.getStyleId())) {
                return s;
            }
        }
        List<DS_CalendarStyleV1> d = design.getDefaultStyles();
        return d.isEmpty() ? null : d.get(0);
    }

    private static String fontOf(DS_CalendarV1 design, boolean cover) {
        if (design == null || design.getStyles() == null) {
            return null;
        }
        try {
            return cover ? design.getFontFamilyCover() : design.getFontFamilyPage();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The calendarium SVG of the page as written by the last update, read from the project.
     */
    public Result<String, DSErr> readCalendarium(DataSourceTransaction tx, GroupId page) {
        return DS.readText(tx, Path.create(CALENDARIUM_DIR, page + ".svg"), "UTF-8");
    }

    /**
     * Writes the month grids as SVG: title, weekday row and the days in weeks, in the style's
     * colours.
     */
    public static final class CalendariumSvg {
        private CalendariumSvg() {
        }

        static String color(String c, String fallback) {
            if (c == null || c.trim().isEmpty()) {
                return fallback;
            }
            c = c.trim();
            return c.startsWith("#") || c.startsWith("rgb") ? c : (c.matches("[0-9a-fA-F]{6}") ? "#" + c : fallback);
        }

        private static String head(float w, float h, DS_CalendarStyleV1 style, StringBuilder b) {
            b.append(String.format(Locale.ROOT, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%.1fmm\" height=\"%.1fmm\" viewBox=\"0 0 %.1f %.1f\">",
                    w / 10f, h / 10f, w, h));
            String bg = style == null ? null : color(style.getColorBg(), null);
            if (bg != null) {
                b.append(String.format(Locale.ROOT, "<rect x=\"0\" y=\"0\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"/>", w, h, bg));
            }
            return style == null ? "#000000" : color(style.getColorFont(), "#000000");
        }

        private static void text(StringBuilder b, float x, float y, float size, String fill, String font, String anchor, String t) {
            b.append(String.format(Locale.ROOT, "<text x=\"%.1f\" y=\"%.1f\" font-size=\"%.1f\" fill=\"%s\" text-anchor=\"%s\"", x, y, size, fill, anchor));
            if (font != null) {
                b.append(" font-family=\"").append(escape(font)).append('"');
            }
            b.append('>').append(escape(t)).append("</text>");
        }

        static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        /**
         * The grid of one month (0 = January): a row of weekday names beginning with the locale's
         * first day of the week, then one row per week.
         */
        public static String month(int year, int month, Locale locale, float w, float h, DS_CalendarStyleV1 style, String font) {
            StringBuilder b = new StringBuilder();
            String fill = head(w, h, style, b);
            Calendar c = Calendar.getInstance(locale);
            c.clear();
            c.set(year, month, 1);
            int firstDow = c.getFirstDayOfWeek();
            int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            int offset = (c.get(Calendar.DAY_OF_WEEK) - firstDow + 7) % 7;
            int weeks = (offset + days + 6) / 7;
            DateFormatSymbols sym = DateFormatSymbols.getInstance(locale);
            float rowH = h / (weeks + 2);
            float colW = w / 7f;
            float size = Math.min(rowH, colW) * 0.6f;
            text(b, w / 2f, rowH * 0.75f, size * 1.2f, fill, font, "middle", sym.getMonths()[month] + " " + year);
            String[] wd = sym.getShortWeekdays();
            for (int i = 0; i < 7; i++) {
                int dow = (firstDow - 1 + i) % 7 + 1;
                text(b, colW * (i + 0.5f), rowH * 1.75f, size * 0.8f, fill, font, "middle", wd[dow]);
            }
            for (int d = 1; d <= days; d++) {
                int cell = offset + d - 1;
                text(b, colW * (cell % 7 + 0.5f), rowH * (cell / 7 + 2.75f), size, fill, font, "middle", Integer.toString(d));
            }
            return b.append("</svg>").toString();
        }

        /**
         * The cover title: the year, or both years when the calendar starts after January.
         */
        public static String year(int year, int startMonth, Locale locale, float w, float h, DS_CalendarStyleV1 style, String font) {
            StringBuilder b = new StringBuilder();
            String fill = head(w, h, style, b);
            String t = startMonth == 0 ? Integer.toString(year) : year + " / " + (year + 1);
            text(b, w / 2f, h * 0.75f, h * 0.7f, fill, font, "middle", t);
            return b.append("</svg>").toString();
        }
    }
}
