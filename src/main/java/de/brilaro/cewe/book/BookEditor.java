package de.brilaro.cewe.book;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RectPointsF;
import com.brilaro.wdg.Scalar;

import com.brilaro.wdg.ITypeface;

import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.CounterState;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Production;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.MarkerHelper;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

/**
 * Edits the document of a photo book: the cover and the double pages (inner pages).
 */
public class BookEditor {

    private final CWResources mResources;
    private ProjectDocumentBook mDocument;
    private final CWProject<?> mProject;

    private BookEditor(CWResources resources, ProjectDocumentBook document, CWProject<?> project) {
        mResources = resources;
        mDocument = document;
        mProject = project;
    }

    /**
     * An editor of the given book document (project may be null when the document is edited
     * without its project, e.g. a copy for production).
     */
    public static BookEditor edit(CWResources resources, ProjectDocumentBook document, CWProject<?> project) {
        return new BookEditor(resources, document, project);
    }

    public ProjectDocumentBook getDocument() {
        return mDocument;
    }

    /**
     * The groups in page order; the cover only when includeCover is set.
     */
    public List<Group> getGroups(boolean includeCover) {
        List<Group> r = new ArrayList<>();
        for (Group g : mDocument.getGroups()) {
            if (includeCover || g.getId() != GroupId.Cover) {
                r.add(g);
            }
        }
        Collections.sort(r);
        return r;
    }

    /**
     * Whether no area with content (production backgrounds aside) lies on the left page of the
     * double page.
     */
    public boolean isLeftPageEmpty(GroupId id) {
        return isPageEmpty(id, PlaneType.LeftPageBleed);
    }

    /**
     * Whether no area with content (production backgrounds aside) lies on the right page of the
     * double page.
     */
    public boolean isRightPageEmpty(GroupId id) {
        return isPageEmpty(id, PlaneType.RightPageBleed);
    }

    private boolean isPageEmpty(GroupId id, PlaneType page) {
        Group g = mDocument.getGroup(id);
        Plane plane = g == null ? null : g.getPlane(page);
        if (plane == null) {
            return true;
        }
        RectF bounds = plane.getInset().asRectF();
        for (Area a : g.getSortedAreas()) {
            if (a.getType() != AreaType.ProductionBackground && isAreaInPlane(a, bounds)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the area (rotated as it lies on the page) overlaps the plane's rectangle.
     */
    public static boolean isAreaInPlane(Area area, RectF plane) {
        if (plane == null) {
            return false;
        }
        RectPointsF p = new RectPointsF();
        UtilWDYPPM.calculateProjection(area, p);
        return p.intersects(plane);
    }

    /** Area id of the title on the front cover. */
    static final String ID_COVER_TITLE = "cover_title";
    /** Area id of the title on the spine. */
    static final String ID_SPINE_TEXT = "spine_text";
    /** Area id prefix of the notes on the pages glued to the cover. */
    static final String ID_DISCLAIMER = "page_disclaimer_";

    /** Pages added or removed at once, when the construction manual names no step. */
    static final int DEFAULT_PAGE_STEP = 2;
    /** Thickness of the spine per inner page and its least width, in 1/10 mm. */
    static final float SPINE_PER_PAGE = 1f;
    static final float SPINE_MIN = 40f;

    /**
     * A new book of the article with the given number of inner pages (rounded up to an even
     * count): the cover (back page, spine, front page) and the double pages, all sized by the
     * article's construction manual. Double page 0 holds page 1 on its right, the last double page
     * the last page on its left; the other halves of these two are glued to the cover. The design
     * style, when given, is kept as the book's style and lays out the front cover.
     */
    public static BookEditor create(CWResources resources, int articleId, int pageCount, DesignStyleV2 designStyle,
                                    CWProject<?> project, ProgressCallback<Float> callback) throws EntityNotFoundException {
        ConstructionManualPhotobook manual = resources.getConstructionManualsProvider().getConstructionManualPhotobook(articleId);
        Production.Page page = manual.getProduction() == null ? null : manual.getProduction().getPage();
        if (page == null) {
            throw new EntityNotFoundException("no page size for article " + articleId);
        }
        ProjectDocumentBook doc = ProjectDocumentBook.createEmpty();
        doc.setArticleId(articleId);
        if (designStyle != null) {
            doc.setDesignStyle(designStyle.getDesignElementId());
        }
        int pages = Math.max(2, pageCount + (pageCount & 1));
        BookEditor editor = new BookEditor(resources, doc, project);
        editor.putCover(page, pages);
        doc.getEditorSettings().setActiveGroup(GroupId.Cover);
        int doublePages = pages / 2 + 1;
        for (int i = 0; i < doublePages; i++) {
            editor.putDoublePage(GroupId.getDoublePage(i), page);
            if (callback != null) {
                callback.notifyProgress((i + 1) / (float) doublePages);
            }
        }
        if (designStyle != null) {
            // the front cover gets the style's layout of one photo, which the assistant fills
            try {
                PageProperties.applyLayout(new PageProperties.PagePropertiesRuntimeData(), designStyle, doc, GroupId.Cover,
                        PlaneType.RightPageBleed, resources, 1, 1, 1);
            } catch (ApplicationException e) {
                LoggerFactory.getLogger(BookEditor.class).warn("no cover layout in style {}", designStyle.getDesignElementId(), e);
            }
        }
        return editor;
    }

    private void putCover(Production.Page p, int pages) {
        float spine = Math.max(SPINE_MIN, pages * SPINE_PER_PAGE);
        float w = mm10(p.getWidth()), h = mm10(p.getHeight()), bx = mm10(p.getBleedMarginHorizontal()), by = mm10(p.getBleedMarginVertical());
        float sx = mm10(p.getSafeMarginHorizontal()), sy = mm10(p.getSafeMarginVertical());
        GroupId id = GroupId.Cover;
        addGroup(id);
        float full = 2 * w + spine + 2 * bx;
        put(id, PlaneType.SinglePageBleed, new RectF(0, 0, full, h + 2 * by));
        put(id, PlaneType.SinglePageCut, new RectF(bx, by, full - bx, by + h));
        put(id, PlaneType.SinglePageSafe, new RectF(bx + sx, by + sy, full - bx - sx, by + h - sy));
        put(id, PlaneType.LeftPageBleed, new RectF(0, 0, bx + w, h + 2 * by));
        put(id, PlaneType.LeftPageCut, new RectF(bx, by, bx + w, by + h));
        put(id, PlaneType.LeftPageSafe, new RectF(bx + sx, by + sy, bx + w - sx, by + h - sy));
        put(id, PlaneType.CoverSpineBleed, new RectF(bx + w, 0, bx + w + spine, h + 2 * by));
        put(id, PlaneType.CoverSpineCut, new RectF(bx + w, by, bx + w + spine, by + h));
        put(id, PlaneType.CoverSpineSafe, new RectF(bx + w, by + sy, bx + w + spine, by + h - sy));
        put(id, PlaneType.RightPageBleed, new RectF(bx + w + spine, 0, full, h + 2 * by));
        put(id, PlaneType.RightPageCut, new RectF(bx + w + spine, by, full - bx, by + h));
        put(id, PlaneType.RightPageSafe, new RectF(bx + w + spine + sx, by + sy, full - bx - sx, by + h - sy));
    }

    private void putDoublePage(GroupId id, Production.Page p) {
        float w = mm10(p.getWidth()), h = mm10(p.getHeight()), bx = mm10(p.getBleedMarginHorizontal()), by = mm10(p.getBleedMarginVertical());
        float sx = mm10(p.getSafeMarginHorizontal()), sy = mm10(p.getSafeMarginVertical());
        addGroup(id);
        float full = 2 * w + 2 * bx;
        put(id, PlaneType.SinglePageBleed, new RectF(0, 0, full, h + 2 * by));
        put(id, PlaneType.SinglePageCut, new RectF(bx, by, full - bx, by + h));
        put(id, PlaneType.SinglePageSafe, new RectF(bx + sx, by + sy, full - bx - sx, by + h - sy));
        put(id, PlaneType.LeftPageBleed, new RectF(0, 0, bx + w, h + 2 * by));
        put(id, PlaneType.LeftPageCut, new RectF(bx, by, bx + w, by + h));
        put(id, PlaneType.LeftPageSafe, new RectF(bx + sx, by + sy, bx + w - sx, by + h - sy));
        put(id, PlaneType.RightPageBleed, new RectF(bx + w, 0, full, h + 2 * by));
        put(id, PlaneType.RightPageCut, new RectF(bx + w, by, full - bx, by + h));
        put(id, PlaneType.RightPageSafe, new RectF(bx + w + sx, by + sy, full - bx - sx, by + h - sy));
    }

    /** The length in the document's unit, tenths of a millimetre. */
    private static float mm10(Scalar<Scalar.UnitLength> length) {
        return length.getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
    }

    /** A group with its background and user layers. */
    private void addGroup(GroupId id) {
        mDocument.addGroup(id);
        mDocument.addSubGroup(id, SubGroupId.BACKGROUND());
        mDocument.addSubGroup(id, SubGroupId.USER());
    }

    private void put(GroupId id, PlaneType type, RectF r) {
        mDocument.putPlane(id, type, new Plane(type, r));
    }

    /**
     * Edits another document from now on (e.g. after undo replaced the project's model).
     */
    public void setDocument(ProjectDocumentBook document) {
        mDocument = document;
    }

    /**
     * The rectangle a page background covers: the page's bleed plane.
     */
    public static RectF getBackgroundRect(ProjectDocument document, GroupId groupId, PlaneType bleed, PlaneType cut) {
        RectF r = document.getPlaneBounds(groupId, bleed);
        return r != null ? r : document.getPlaneBounds(groupId, cut);
    }

    public GroupId getFirstDoublePage() {
        List<Group> g = getGroups(false);
        return g.isEmpty() ? null : g.get(0).getId();
    }

    public GroupId getLastDoublePage() {
        List<Group> g = getGroups(false);
        return g.isEmpty() ? null : g.get(g.size() - 1).getId();
    }

    /**
     * The number of inner pages: two per double page, less the two halves glued to the cover.
     */
    public int getPageCount() {
        return Math.max(0, getGroups(false).size() * 2 - 2);
    }

    private Production.Pages getPageLimits() {
        try {
            ConstructionManualPhotobook m = mResources.getConstructionManualsProvider()
                    .getConstructionManualPhotobook(mDocument.getArticleIdAsInt());
            return m.getProduction() == null ? null : m.getProduction().getPages();
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    private int getPageStep() {
        Production.Pages l = getPageLimits();
        int step = l == null ? 0 : l.getStepsSinglePages();
        step = step > 0 ? step : DEFAULT_PAGE_STEP;
        return step + (step & 1);
    }

    /**
     * Whether one more step of pages stays within the article's most pages.
     */
    public boolean canAddPages() {
        Production.Pages l = getPageLimits();
        return l == null || l.getMaxSinglePages() <= 0 || getPageCount() + getPageStep() <= l.getMaxSinglePages();
    }

    /**
     * Whether one step of pages less stays within the article's least pages.
     */
    public boolean canRemovePages() {
        Production.Pages l = getPageLimits();
        int min = l == null || l.getMinSinglePages() <= 0 ? getPageStep() : l.getMinSinglePages();
        return getPageCount() - getPageStep() >= min;
    }

    /**
     * Adds one step of empty pages before the last double page (which keeps the last page and its
     * glued half); returns the new double pages.
     */
    public List<GroupId> addPages() throws InterruptedException {
        List<Group> groups = getGroups(false);
        Group last = groups.get(groups.size() - 1);
        int n = getPageStep() / 2;
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        int lastNo = last.getId().getLogicalPageNumber();
        mDocument.changeGroupId(last.getId(), GroupId.getDoublePage(lastNo + n));
        List<GroupId> added = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            GroupId id = GroupId.getDoublePage(lastNo + i);
            addGroup(id);
            for (Plane p : last.getPlanes()) {
                mDocument.putPlane(id, p.getType(), new Plane(p.getType(), p.getInset().asRectF()));
            }
            added.add(id);
        }
        return added;
    }

    /**
     * Removes one step of pages before the last double page; returns the removed double pages.
     */
    public List<GroupId> removePages() {
        List<Group> groups = getGroups(false);
        int n = Math.min(getPageStep() / 2, groups.size() - 2);
        List<GroupId> removed = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            GroupId id = groups.get(groups.size() - 2 - i).getId();
            removed.add(id);
        }
        for (GroupId id : removed) {
            removeGroup(id);
        }
        return removed;
    }

    /**
     * Removes the double page; the ones after it move up, so the numbering stays without gaps.
     */
    public void removePage(GroupId id) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        removeGroup(id);
    }

    private void removeGroup(GroupId id) {
        mDocument.removeGroup(id, true);
        for (Group g : getGroups(false)) {
            int no = g.getId().getLogicalPageNumber();
            if (no > id.getLogicalPageNumber()) {
                mDocument.changeGroupId(g.getId(), GroupId.getDoublePage(no - 1));
            }
        }
    }

    /**
     * Moves the double page from one position to another; the ones between shift by one.
     */
    public void movePage(GroupId from, GroupId to) {
        if (from == to) {
            return;
        }
        GroupId tmp = GroupId.TemporaryPage;
        mDocument.changeGroupId(from, tmp);
        int f = from.getLogicalPageNumber(), t = to.getLogicalPageNumber();
        if (f < t) {
            for (int i = f + 1; i <= t; i++) {
                mDocument.changeGroupId(GroupId.getDoublePage(i), GroupId.getDoublePage(i - 1));
            }
        } else {
            for (int i = f - 1; i >= t; i--) {
                mDocument.changeGroupId(GroupId.getDoublePage(i), GroupId.getDoublePage(i + 1));
            }
        }
        mDocument.changeGroupId(tmp, to);
    }

    private Area getOrAddText(GroupId gid, String id, RectF r) {
        Area a = mDocument.getArea(id);
        if (a == null) {
            a = mDocument.addArea(gid, SubGroupId.USER(), id, AreaType.Html);
            a.set(r);
        }
        return a;
    }

    /**
     * Writes the title centred in the upper third of the front cover's safe area.
     */
    /**
     * Lays the right page of the spread (the front cover on the cover) out anew with one of the design style's
     * layouts for as many photos as the page shows: the index-th matching layout (counted round), the photos
     * keeping their order and each cropped to fill its new area. Areas of the page that are no photos are
     * replaced by those of the layout.
     *
     * @return the id of the layout put on the page
     */
    public String nextLayout(DesignStyleV2 style, GroupId group, int index) throws ApplicationException {
        ProjectDocumentBook doc = mDocument;
        RectF cut = doc.getPlaneBounds(group, PlaneType.RightPageCut);
        if (cut == null) {
            throw new ApplicationException("no right page on " + group);
        }
        List<Area> photos = new ArrayList<>();
        for (Area a : doc.getGroup(group).getSortedAreas()) {
            de.brilaro.cewe.wdyppm.v1.AreaImage img = a.getAbstraction(de.brilaro.cewe.wdyppm.v1.AreaImage.class);
            if (a.getParentSubGroup().getId().isUser() && img != null && !img.isEmpty() && isAreaInPlane(a, cut)) {
                photos.add(a);
            }
        }
        int n = Math.max(1, photos.size());
        List<String> ids = PageProperties.findMatchingTemplateIds(new PageProperties.PagePropertiesRuntimeData(), style, doc,
                group, PlaneType.RightPageBleed, mResources, n, n, 9);
        String id = ids.get(Math.floorMod(index, ids.size()));
        de.brilaro.cewe.resources.layout.Template template;
        try {
            template = mResources.getLayoutProvider().getTemplateById(id,
                    PageProperties.findMatchingOrientation(style, doc, mResources, group, PlaneType.RightPageBleed)
                            .getLayoutFilter(mResources.getLayoutProvider()));
        } catch (EntityNotFoundException e) {
            throw new ApplicationException("missing template " + id);
        }
        if (template == null) {
            throw new ApplicationException("missing template " + id);
        }
        List<std.datasource.abstractions.dao.Id> images = new ArrayList<>();
        List<com.brilaro.wdg.Dimension> sizes = new ArrayList<>();
        for (Area a : photos) {
            de.brilaro.cewe.wdyppm.v1.AreaImage img = a.getAbstraction(de.brilaro.cewe.wdyppm.v1.AreaImage.class);
            images.add(img.getImage());
            sizes.add(new com.brilaro.wdg.Dimension(img.getImageWidth(), img.getImageHeight()));
        }
        PageProperties.applyLayout(doc, group, PlaneType.RightPageBleed, template);
        int next = 0;
        for (Area a : doc.getGroup(group).getSortedAreas()) {
            de.brilaro.cewe.wdyppm.v1.AreaImage img = a.getAbstraction(de.brilaro.cewe.wdyppm.v1.AreaImage.class);
            if (next < images.size() && a.getParentSubGroup().getId().isUser() && img != null && img.isEmpty()
                    && isAreaInPlane(a, cut)) {
                img.setImage(images.get(next));
                com.brilaro.wdg.Dimension d = sizes.get(next++);
                if (d.getWidth() > 0 && d.getHeight() > 0) {
                    UtilWDYPPM.scale_cropCenter(d, img);
                }
            }
        }
        return id;
    }

    public void setTextOnCover(String text) {
        RectF safe = mDocument.getPlaneBounds(GroupId.Cover, PlaneType.RightPageSafe);
        if (safe == null || text == null) {
            return;
        }
        RectF r = new RectF(safe.left, safe.top + safe.height() / 8f, safe.right, safe.top + safe.height() / 4f);
        Area a = getOrAddText(GroupId.Cover, ID_COVER_TITLE, r);
        HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
        editor.setText(text);
        editor.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);
        editor.invalidate();
    }

    /**
     * Writes the title along the spine (turned by 90 degrees) in the given font; the spine text may
     * be edited but not moved, turned or removed.
     */
    public void setTextOnSpine(String text, ITypeface typeface, BlockElement.InlineElementLayouter.Mode mode)
            throws InterruptedException {
        RectF spine = mDocument.getPlaneBounds(GroupId.Cover, PlaneType.CoverSpineSafe);
        if (spine == null || text == null) {
            return;
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // the area lies across the spine before it is turned around its centre
        float cx = spine.centerX(), cy = spine.centerY();
        RectF r = new RectF(cx - spine.height() / 2f, cy - spine.width() / 2f, cx + spine.height() / 2f, cy + spine.width() / 2f);
        Area a = getOrAddText(GroupId.Cover, ID_SPINE_TEXT, r);
        a.setRotation(90);
        a.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).put(AreaSubType.SPINE_TEXT);
        MarkerHelper m = a.getMarkerHelper();
        m.setFixedTopLeft(true);
        m.setFixedWidthHeight(true);
        m.setFixedRotation(true);
        m.setFixedRemovalArea(true);
        a.getMarkers().get(Markers.Namespace.AREA_RESTRICTION, Markers.AreaRestrictionFlag.class)
                .put(Markers.AreaRestrictionFlag.TEXT_SINGLE_LINE);
        HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
        editor.setText(text);
        if (typeface != null) {
            editor.setFont(typeface);
        }
        editor.setAlignment(mode);
        editor.setTextSize(Math.max(4f, spine.width() * 0.6f / 3.5278f), Unit.POINT);
        editor.invalidate();
    }

    /**
     * Marks the two pages glued to the cover (left of the first double page, right of the last) as
     * not editable: each gets a fixed note with the title and the text, and its spread a spawn
     * plane on the page that is used.
     */
    public void setTextNonEditablePageDisclaimer(String title, String text) {
        GroupId first = getFirstDoublePage(), last = getLastDoublePage();
        if (first == null) {
            return;
        }
        disclaimer(first, PlaneType.LeftPageSafe, PlaneType.RightPageBleed, title, text);
        disclaimer(last, PlaneType.RightPageSafe, PlaneType.LeftPageBleed, title, text);
    }

    /**
     * The note goes on the glued page's safe area; the spawn plane marks the other page, the only
     * one of the spread the book's content (and its check) uses.
     */
    private void disclaimer(GroupId gid, PlaneType safeType, PlaneType usedBleedType, String title, String text) {
        RectF safe = mDocument.getPlaneBounds(gid, safeType);
        RectF used = mDocument.getPlaneBounds(gid, usedBleedType);
        if (safe == null || used == null) {
            return;
        }
        mDocument.putPlane(gid, PlaneType.Spawn, new Plane(PlaneType.Spawn, used));
        RectF r = new RectF(safe.left, safe.centerY() - safe.height() / 10f, safe.right, safe.centerY() + safe.height() / 10f);
        Area a = getOrAddText(gid, ID_DISCLAIMER + gid.name(), r);
        MarkerHelper m = a.getMarkerHelper();
        m.setEditorHint(true);
        m.setKeepOutZone(true);
        m.setFixedTopLeft(true);
        m.setFixedWidthHeight(true);
        m.setFixedRotation(true);
        m.setFixedRemovalArea(true);
        m.setFixedRemovalContent(true);
        HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
        editor.setText(title + "\n" + text);
        editor.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);
        editor.setColor(0xFF808080);
        editor.invalidate();
    }

    /**
     * The work of one {@link ApplyDesignStyleJob}: applies the ruleset to the area, keeps the first
     * error in reference, and reports done/total to the callback.
     */
    void applyDesignStyleToArea(AreaProperties.AreaPropertiesRuntimeData data, Ruleset ruleset,
                                               CounterState state, Area area, AtomicReference reference,
                                               AtomicInteger doneCount, ProgressCallback callback,
                                               AtomicInteger totalCount) throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        try {
            AreaProperties.applyAreaProperties(data, mProject instanceof CWProjectBook ? (CWProjectBook) mProject : null,
                    ruleset, state, area);
        } catch (RuntimeException e) {
            reference.compareAndSet(null, e);
        }
        int done = doneCount.incrementAndGet();
        if (callback != null && totalCount.get() > 0) {
            callback.notifyProgress(done / (float) totalCount.get());
        }
    }
}
