/*
 * Keeps a print-creative project document and a map of construction manuals (one per page group)
 * in step with each other while pages are created, added, removed, reordered, resized or switched
 * to another article. Factory methods build the editor; invalidate or the create path load the
 * manual for each page before any other call, since most methods read page sizes, margins and
 * ratios from that map. Every size change rebuilds the page's cut, bleed and safe planes in tenths
 * of a millimetre and then re-fits any production background to the new bleed plane. Page
 * reordering renames group ids and moves the matching map entries with them.
 */
package de.brilaro.cewe.printcreative;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scalar.UnitLength;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative.ConstructionManualPrintCreative;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.math.Fraction;
import de.brilaro.html.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * Iterating the editor yields the document's pages sorted by logical page number. Editing uses the
 * model through the ModelEditor contract.
 */
public class PrintCreativeEditor implements Iterable<Group>, ModelEditor<ProjectDocumentCreativePrint> {

    /**
     * Unchecked wrapper for failures of this editor, mostly failed manual or article lookups and
     * invalid page arguments, so callers need no checked-exception handling.
     */
    public static class PrintCreativeEditorException extends RuntimeException {

        private static final long serialVersionUID = 844194744045804838L;


        public PrintCreativeEditorException() {

            super();
        }


        public PrintCreativeEditorException(String message, Throwable cause) {

            super(message, cause);
        }


        public PrintCreativeEditorException(String message) {

            super(message);
        }


        public PrintCreativeEditorException(Throwable cause) {

            super(cause);
        }
    }

    /* Default selected format priorities*/
    private static Integer[] DEFAULT_ARTICLES_PRIORITY = new Integer[]{7154, 7158, 7152, 7156, 7153, 7157, 7155, 7159};

    /**
     * The document being edited; all page, plane and area changes are written directly into it.
     */
    private ProjectDocumentCreativePrint ppm;

    /**
     * Construction manual per page group; every add, remove and move below must update this map
     * with the same ids as the document, because sizes and margins are always read from here by
     * group id.
     */
    private Map<GroupId, ConstructionManualPrintCreative> prodParams;

    /**
     * Source of article lists, article categories and construction manuals.
     */
    private CWResources resources;
    /**
     * Prefix for ids of newly created production-background areas; a replaced background keeps its
     * previous id instead.
     */
    private static final String PREFIX_PRODUCTION_BACKGROUND = "page_production_background_";


    /**
     * Private so editors only come from edit or create, which both load the manual map before
     * returning.
     */
    private PrintCreativeEditor(CWResources resources) throws PrintCreativeEditorException {

        this.resources = resources;

    }


    /**
     * Sets the ppm model and loads the construction manuals (the ProductionParams) for all of its pages.
     */
    public void invalidate(ProjectDocumentCreativePrint ppm) throws PrintCreativeEditorException {

        // All manuals are looked up into a local map first and both fields are assigned only after
        // the loop, so a missing manual for any page throws and leaves the editor's previous
        // document and map untouched.
        List<PrintCreativeMeta> list = ppm.pages;
        Map<GroupId, ConstructionManualPrintCreative> prodParames = new HashMap<GroupId, ConstructionManualPrintCreative>();
        for (PrintCreativeMeta print : list) {
            try {
                prodParames.put(print.getGroupId(), resources.getConstructionManualsProvider()
                        .getConstructionManualsPrintCreative(print.getArticleId()));
            } catch (EntityNotFoundException e) {
                throw new PrintCreativeEditorException(e);
            }
        }

        this.ppm = ppm;
        this.prodParams = prodParames;

    }


    /**
     * Stores the given map itself as the editor's map, so later page edits write into the caller's
     * map; no lookup or check against the document's pages is done.
     */
    public void invalidate(ProjectDocumentCreativePrint ppm,
        Map<GroupId, ConstructionManualPrintCreative> prodParames) throws PrintCreativeEditorException {

        this.ppm = ppm;
        this.prodParams = prodParames;

    }


    /**
     * Wraps an existing document; invalidate loads one manual per page, and an unknown article id
     * surfaces as PrintCreativeEditorException.
     */
    public static PrintCreativeEditor edit(CWResources resources,
        ProjectDocumentCreativePrint ppm) throws PrintCreativeEditorException {

        PrintCreativeEditor tempEditor = new PrintCreativeEditor(resources);
        tempEditor.invalidate(ppm);
        return tempEditor;
    }


    /**
     * Creates new, empty ppmmodel with one page.
     */
    public static PrintCreativeEditor create(CWResources resources) throws PrintCreativeEditorException {

        // Refuses to build anything unless the resources offer the print-creative category at all.
        List<ArticleCategory> categories = resources.getArticleProvider().getArticleCategories();
        if (!categories.contains(ArticleCategory.PrintCreative)) {
            throw new IllegalArgumentException("can only create print creative");
        }
        Map<GroupId, ConstructionManualPrintCreative> prodParames = new HashMap<GroupId, ConstructionManualPrintCreative>();
        int defaultArticleId;
        try {

            // get Default article size
            defaultArticleId = getDefaultSize(resources);

            prodParames.put(
                    GroupId.Page0,
                    resources.getConstructionManualsProvider()
                            .getConstructionManualsPrintCreative(defaultArticleId));

        } catch (EntityNotFoundException e) {
            throw new PrintCreativeEditorException(e);
        }

        // add the first page
        ProjectDocumentCreativePrint ppm = ProjectDocumentCreativePrint.createEmpty();
        // A new document starts at model version 1 and takes its specification version from the
        // default article's manual.
        ppm.setVersionModel(1);
        ppm.setArticleId(GroupId.Page0, defaultArticleId);
        ppm.setVersionSpecification(prodParames.get(GroupId.Page0).getVersion());
        // Every failure while building the first page, including checked exceptions from
        // initEmpty, is rethrown as PrintCreativeEditorException.
        try {

            PrintCreativeEditor tempEditor = new PrintCreativeEditor(resources);
            tempEditor.invalidate(ppm, prodParames);
            tempEditor.initEmpty();
            return tempEditor;
        } catch (Exception e) {
            throw new PrintCreativeEditorException(e);
        }

    }


    /**
     * Builds an ordered map from each print-creative article to its other category; when an
     * article has several non-print-creative categories the last one listed wins. The map is then
     * handed to the priority lookup below.
     */
    private static int getDefaultSize(CWResources r) {

        Map<Integer, ArticleCategory> formats = new LinkedHashMap<Integer, ArticleCategory>();
        try {
            for (Integer pc : r.getArticleProvider().getArticles(ArticleCategory.PrintCreative)) {
                for (ArticleCategory tmp : r.getArticleProvider().getArticleCategories(pc)) {
                    if (tmp != ArticleCategory.PrintCreative) {
                        formats.put(pc, tmp);
                    }
                }
            }
        } catch (EntityNotFoundException e) {
            throw new IllegalStateException(e);
        }

        // Only the map's keys matter for the choice; the categories are carried along but not
        // consulted.
        Integer recommendedDefaultFormat = getDefaultSelectedFormat(formats);
        return recommendedDefaultFormat;
    }


    /**
     * Gets the article id with the highest priority set.
     * if there is no article id from the default priority list,
     * the first one of the default priority list is used.
     *
     * @param formats map of article ids to their categories.
     * @return Default size
     */
    protected static Integer getDefaultSelectedFormat(Map<Integer, ArticleCategory> formats) {

        /* Choose the default article id for selected format. */
        for (Integer df : DEFAULT_ARTICLES_PRIORITY) {
            // The outer loop walks the priority list, so the earliest priority wins no matter how
            // the map is ordered: with keys {7153, 7158} the result is 7158, because 7158 comes
            // before 7153 in the list.
            for (Integer df_2 : formats.keySet()) {
                if (df.equals(df_2)) {
                    return df_2;
                }
            }
        }

        /* return first entry of the default priority list if no format matches */
        return DEFAULT_ARTICLES_PRIORITY[0];
    }


    /**
     * Adds the default contents of the first page, see {@link #create(CWResources)}.
     */
    private void initEmpty() throws EntityNotFoundException,
            IOException {

        // All subgroups are created before any area is added, since the default image goes into
        // the USER subgroup and backgrounds into the BACKGROUND subgroup.
        ppm.addGroup(GroupId.Page0);
        for (SubGroupId subId : SubGroupId.values()) {
            ppm.addSubGroup(GroupId.Page0, subId);
        }

        ConstructionManualPrintCreative prodParams = this.prodParams.get(GroupId.Page0);
        float ratio = 1f;
        // The middle ratio is picked by integer division: 3 fractions give index 1, 4 give index
        // 2; without a list the ratio stays 1.
        List<Fraction> list = prodParams.getEditor().getRatios().getFractions();
        if (list != null) {
            ratio = list.get(list.size() / 2).floatValue();
        }
        // Width is the minimum page width scaled by the ratio, while height is taken unscaled from
        // the manual.
        float width = (float) prodParams.getProduction().getPage().getMinWidth()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue() * ratio;
        float height = (float) prodParams.getProduction().getPage().getHeight().getAs(UnitLength.TenthsOfAMillimeter)
                .getValue();
        float bm = (float) prodParams.getProduction().getPage().getBleedMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float bmv = (float) prodParams.getProduction().getPage().getBleedMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeHorizontal = (float) prodParams.getProduction().getPage().getSafeMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeVertical = (float) prodParams.getProduction().getPage().getSafeMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();

        // Example with width 1000, height 1500, bleed 30/30 and safe 50/50: cut (0,0,1000,1500),
        // bleed (-30,-30,1030,1530), safe (50,50,950,1450).
        ppm.putPlane(
                GroupId.Page0,
                PlaneType.SinglePageCut,
                new Plane(new RectF(0, 0, width, height)));
        ppm.putPlane(
                GroupId.Page0,
                PlaneType.SinglePageBleed,
                new Plane(new RectF(-bm, -bmv, width + bm, height + bmv)));
        ppm.putPlane(
                GroupId.Page0,
                PlaneType.SinglePageSafe,
                new Plane(new RectF(safeHorizontal, safeVertical, width - safeHorizontal, height - safeVertical)));

        // Runs after the planes exist, because the default image is sized to the bleed plane.
        addDefaultImage(GroupId.Page0);

    }


    /**
     * @param groupId
     * @return safe plane in tenths of a millimeter
     */
    public RectF getSafeRectForLayout(GroupId groupId) {

        // Computed from the current cut plane's right and bottom and the manual's safe margins
        // rather than read from the stored safe plane, so it reflects a width changed by
        // setNewRight. Right 1200, bottom 1500, margins 50 give (50,50,1150,1450).
        float width = getRight(groupId);
        float height = getBottom(groupId);
        ConstructionManualPrintCreative prodParams = this.prodParams.get(groupId);
        float safeHorizontal = (float) prodParams.getProduction().getPage().getSafeMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeVertical = (float) prodParams.getProduction().getPage().getSafeMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();

        RectF safeRectForLayout = new RectF(safeHorizontal, safeVertical, width - safeHorizontal, height - safeVertical);
        return safeRectForLayout;
    }


    /**
     * @param groupId
     * @return bleed plane in tenths of a millimeter
     */
    public RectF getBleedRectForLayout(GroupId groupId) {

        // Same derivation as the safe rect but growing outward: right 1200, bottom 1500, margins
        // 30 give (-30,-30,1230,1530).
        float width = getRight(groupId);
        float height = getBottom(groupId);
        ConstructionManualPrintCreative prodParams = this.prodParams.get(groupId);
        float bm = (float) prodParams.getProduction().getPage().getBleedMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float bv = (float) prodParams.getProduction().getPage().getBleedMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();

        RectF bleedRectForLayout = new RectF(-bm, -bv, width + bm, height + bv);
        return bleedRectForLayout;
    }


    /**
     * Removes the whole page that is / belongs to the specified groupId.
     */
    public synchronized void removePrint(GroupId groupId) {
        // case: there is only one page
        if (getGroupCount() == 1) {
            // With a single page the page is emptied rather than deleted: its article id is read
            // before removal so the rebuilt page keeps the same product.
            int lastArticleId = ppm.getArticleId(groupId);
            ppm.removeGroup(groupId, true);
            // get empty PrintCreative with last set productionparams by groupId
            ppm.setArticleId(groupId, lastArticleId);
            try {
                // The manual is reloaded for the kept article and initEmpty recreates subgroups,
                // planes and the default image.
                prodParams.put(
                        groupId,
                        resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(lastArticleId));
                initEmpty();
            } catch (Exception e) {
                throw new PrintCreativeEditorException("failed to init empty first print", e);
            }

        } // case: more than one page
        else if (getGroupCount() > 0) {
            // case: last page was choose
            if (groupId == getLastGroupId()) {
                // Removing the last page needs no renumbering, only dropping its manual entry.
                ppm.removeGroup(groupId, true);
                prodParams.remove(groupId);
            }

            // case: a page before the last one was deleted
            // then we shift
            else {
                // list of all groupId
                List<GroupId> ids = getGroupIDs();
                // remove group by id
                ppm.removeGroup(groupId, true);
                prodParams.remove(groupId);

                // shift left one side
                for (int i = ids.indexOf(groupId) + 1; i < ids.size(); i++) {
                    GroupId oldGroupId = ids.get(i);
                    GroupId newGroupId = GroupId.getSinglePage(oldGroupId.getLogicalPageNumber() - 1);
                    // shift it
                    ppm.changeGroupId(oldGroupId, newGroupId);
                    // overwrite it in prod params
                    prodParams.put(newGroupId, prodParams.get(oldGroupId));
                    prodParams.remove(oldGroupId);
                }
            }
        }
    }


    /**
     * Move the page with the oldGroupId to the location of the newGroupId.
     * Meaning: from Page0 to Page2 => Page0 then will
     * have the content before Page1.
     */
    public synchronized void movePrint(GroupId oldGroupId, GroupId newGroupId) {
        // Moving a page onto itself changes nothing.
        if (oldGroupId == newGroupId) {
            return;
        }
        List<GroupId> ids = getGroupIDs();

        // move prod parames definition to temporary page
        GroupId temporaryId = GroupId.TemporaryPage;
        // The moved page is parked under TemporaryPage so its original id is free for the shifting
        // pages and its manual entry is not overwritten.
        ppm.changeGroupId(oldGroupId, temporaryId);
        prodParams.put(temporaryId, prodParams.get(oldGroupId));
        prodParams.remove(oldGroupId);

        // case old page id is before new page id
        // then shift prod params one side left
        if (newGroupId.getLogicalPageNumber() > oldGroupId.getLogicalPageNumber()) {

            // Moving forward: pages between old and new shift down one, ascending so each target
            // is already free. Page0 to Page2 over Page0..Page3: Page0 to temp, Page1 to Page0,
            // Page2 to Page1, temp to Page2.
            for (int i = ids.indexOf(oldGroupId) + 1; i <= ids.indexOf(newGroupId); i++) {

                GroupId oldGroupIdTemp = ids.get(i);
                GroupId newGroupIdTemp = GroupId.getSinglePage(oldGroupIdTemp.getLogicalPageNumber() - 1);

                ppm.changeGroupId(oldGroupIdTemp, newGroupIdTemp);
                // overwrite it in prod params
                prodParams.put(newGroupIdTemp, prodParams.get(oldGroupIdTemp));
                prodParams.remove(oldGroupIdTemp);
            }
        } // case old page id is right of new one
        else if (newGroupId.getLogicalPageNumber() < oldGroupId.getLogicalPageNumber()) {

            // Moving backward: pages between new and old shift up one, descending. Page3 to Page1:
            // Page3 to temp, Page2 to Page3, Page1 to Page2, temp to Page1.
            for (int i = ids.indexOf(oldGroupId) - 1; i >= ids.indexOf(newGroupId); i--) {

                GroupId oldGroupIdTemp = ids.get(i);
                GroupId newGroupIdTemp = GroupId.getSinglePage(oldGroupIdTemp.getLogicalPageNumber() + 1);

                ppm.changeGroupId(oldGroupIdTemp, newGroupIdTemp);
                // overwrite it in prod params
                prodParams.put(newGroupIdTemp, prodParams.get(oldGroupIdTemp));
                prodParams.remove(oldGroupIdTemp);
            }
        }
        // persist temporary move back to new groupId
        ppm.changeGroupId(temporaryId, newGroupId);
        prodParams.put(newGroupId, prodParams.get(temporaryId));
        prodParams.remove(temporaryId);
    }


    /**
     * Counts groups in the document, not entries in the manual map.
     */
    public int getGroupCount() {

        return ppm.getGroups().size();
    }


    /**
     * Sets the quantity in the print meta data of the given group.
     *
     * @param groupId
     * @param quantity
     */
    public void changePrintQuantity(GroupId groupId, int quantity) {

        // Throws instead of creating meta data when the group has none; the quantity itself is not
        // range-checked.
        PrintCreativeMeta printMeta = ppm.getPrintMeta(groupId);
        if (printMeta == null) {
            throw new PrintCreativeEditorException("there is no meta definition for " + groupId);
        }
        printMeta.setQuantity(quantity);
    }


    /**
     * Set the ArticleId of the current model and all edits the existing one to a new height and width of article id.
     */
    public void setArticleId(GroupId groupId, int articleId) {

        // get right side for groupId
        float right = getRight(groupId);
        // Current cut size and old height are read before anything changes, since both are needed
        // to rescale the page after the new manual replaces the old one.
        float bottom = getBottom(groupId);
        float oldHeight = (float) prodParams.get(groupId).getProduction().getPage().getHeight()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        // get ratio for new size
        float ratio = right / bottom;
        
        
        /*
         * If the article id is already set for the print nothing changes.
         */
        if (ppm.getArticleId(groupId) == articleId) {
            // Re-selecting the same article returns before any lookup, leaving planes and areas as
            // they are.
            return;
        }
      
        ConstructionManualPrintCreative prodParams;
        try {
            // get produtionParams definition
            prodParams = resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(articleId);
            // The manual and article id are updated together inside the try, so a failed lookup
            // changes neither.
            this.prodParams.put(
                    groupId,
                    prodParams);
            ppm.setArticleId(groupId, articleId);

        } catch (Exception e) {
            throw new PrintCreativeEditorException("failed to changed article id for " + groupId + " to " + articleId);
        }

        prodParams.getEditor().getRatios().getFractions();

        // multiply the previous ratio to width
        float width = (float) prodParams.getProduction().getPage().getMinWidth()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue() * ratio;
        // Height comes straight from the new manual; only the width uses the carried-over ratio.
        float height = (float) prodParams.getProduction().getPage().getHeight().getAs(UnitLength.TenthsOfAMillimeter)
                .getValue();
        float bm = (float) prodParams.getProduction().getPage().getBleedMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float bv = (float) prodParams.getProduction().getPage().getBleedMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeHorizontal = (float) prodParams.getProduction().getPage().getSafeMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeVertical = (float) prodParams.getProduction().getPage().getSafeMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();

        ppm.putPlane(
                groupId,
                PlaneType.SinglePageCut,
                new Plane(new RectF(0, 0, width, height)));
        ppm.putPlane(
                groupId,
                PlaneType.SinglePageBleed,
                new Plane(new RectF(-bm, -bv, bm + width, bv + height)));
        ppm.putPlane(
                groupId,
                PlaneType.SinglePageSafe,
                new Plane(new RectF(safeHorizontal, safeVertical, width - safeHorizontal, height - safeVertical)));
        // Everything on the page is scaled by the height change only: old height 1000 and new 1500
        // give scale 1.5, so an area at left 100 with width 200 becomes left 150 with width 300.
        float scale = height / oldHeight;
        // scale all areas, image matrices and text sizes by the height change
        for (Area area : ppm.getGroup(groupId).getSortedAreas()) {
            // The old bounds are copied out first because the setters below change the area as
            // they go.
            RectF oldPos = new RectF();
            area.get(oldPos);

            area.setTop(oldPos.top * scale);
            area.setHeight(oldPos.height() * scale);

            area.setLeft(oldPos.left * scale);
            area.setWidth(oldPos.width() * scale);

            // Image areas also get their image matrix post-scaled by the same factor so the
            // picture keeps its placement inside the resized frame.
            if (area.hasAbstraction(AreaImage.class)) {
                AreaImage ai = area.getAbstraction(AreaImage.class);
                float[] mt_ = new float[9];
                ai.getImageMatrix(mt_);
                Matrix matrix = new Matrix(mt_);
                matrix.postScale(scale, scale);
                matrix.getValues(mt_);
                ai.setImageMatrix(mt_);
            }
            // For text areas the first reported point size is multiplied by the scale and applied
            // through setTextSize; invalidate then writes the edit back. Areas with no sizes are
            // left unchanged.
            if (area.hasAbstraction(AreaHtml.class)) {
                HtmlTextEditorPPM te = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
                List<Float> sizes = te.getSizes(Unit.POINT);
                if (sizes.size() > 0) {
                    te.setTextSize(sizes.get(0) * scale, Unit.POINT);
                    te.invalidate();
                }
            }
        }

        // after set the new productionParams we must update the productionBackground
        updateProductionBackground(groupId);

    }


    public int getArticleId(GroupId groupId) {

        return ppm.getArticleId(groupId);
    }


    /**
     * Produces one entry per category found in the print-creative articles, in article order,
     * holding the summed page quantities for that category.
     */
    public Map<ArticleCategory, Integer> getArticleQuantites() {

        Map<ArticleCategory, Integer> quantities = new LinkedHashMap<ArticleCategory, Integer>();
        // get map of categories
        Map<Integer, ArticleCategory> heights = getHeightCategories();

        // iterate over all categories in
        for (ArticleCategory cat : heights.values()) {
            quantities.put(cat, getArticleQuantity(cat));
        }

        return quantities;
    }


    /**
     * Sums quantities of every page whose article belongs to the category: two pages of that
     * category with quantities 3 and 5 give 8.
     */
    private int getArticleQuantity(ArticleCategory category) {

        // init counter
        int counter = 0;
        // iterate over all articles in   category
        for (int id : resources.getArticleProvider().getArticles(category)) {
            for (Group g : ppm.getGroups()) {
                PrintCreativeMeta prod = ppm.getPrintMeta(g.getId());
                if (prod.getArticleId() == id) {
                    counter += prod.getQuantity();
                }
            }
        }
        return counter;
    }


    /**
     * Like changePrintQuantity, a group without meta data is an error rather than zero.
     */
    public int getPrintQuantity(GroupId groupId) {

        PrintCreativeMeta printMeta = ppm.getPrintMeta(groupId);
        if (printMeta == null) {
            throw new PrintCreativeEditorException("there is no meta definition for " + groupId);
        }
        return printMeta.getQuantity();
    }


    /**
     * Inserts a copy-sized page with the source page's article directly after the source page and
     * returns its id.
     */
    public GroupId addPrint(GroupId src, boolean initWithDemoImage) {

        // get article id
        int srcArticle = getArticleId(src);
        // get categories for src article id
        List<ArticleCategory> categories;
        try {
            // The source article must still be listed as print creative; otherwise
            // IllegalArgumentException is thrown before anything changes.
            categories = resources.getArticleProvider().getArticleCategories(srcArticle);
        } catch (EntityNotFoundException e) {
            throw new PrintCreativeEditorException(e);
        }
        /*
         * Check if the Categories list contains the print creative Category
         * so the article is a print creative page.
         */
        if (!categories.contains(ArticleCategory.PrintCreative)) {
            throw new IllegalArgumentException("can only create print creative");
        }

        // check if we must shift or not.
        // case: last page
        if (getLastGroupId() != src) {
            // list of all groupId's
            List<GroupId> ids = getGroupIDs();

            // we must shift pages one side to right
            for (int i = ids.size() - 1; i > ids.indexOf(src); i--) {
                GroupId oldGroupId = ids.get(i);
                GroupId newGroupId = GroupId.getSinglePage(oldGroupId.getLogicalPageNumber() + 1);
                // shift it
                prodParams.remove(newGroupId);
                ppm.changeGroupId(oldGroupId, newGroupId);
                prodParams.put(newGroupId, prodParams.get(oldGroupId));
            }
        }
        // for new page with one page side, behind the source page.
        GroupId newGroupId = GroupId.getSinglePage(src.getLogicalPageNumber() + 1);
        // The new page gets every subgroup before planes and areas are added, as in initEmpty.
        ppm.addGroup(newGroupId);
        for (SubGroupId subId : SubGroupId.values()) {
            ppm.addSubGroup(newGroupId, subId);
        }
        ConstructionManualPrintCreative prodParams;
        try {

            prodParams = resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(srcArticle);
            this.prodParams.put(
                    newGroupId,
                    prodParams);
            ppm.setArticleId(newGroupId, srcArticle);
        } catch (Exception e) {
            throw new PrintCreativeEditorException("failed add print for " + srcArticle, e);
        }

        // Sized like initEmpty from the middle ratio and the minimum width, not from the source
        // page's current width.
        List<Fraction> list = prodParams.getEditor().getRatios().getFractions();
        float fraction = 1f;
        if (list != null) {
            fraction = list.get(list.size() / 2).floatValue();
        }

        // multiply Fraction to width for fix ratio as declared previously
        float width = (float) prodParams.getProduction().getPage().getMinWidth()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue() * fraction;
        float height = (float) prodParams.getProduction().getPage().getHeight().getAs(UnitLength.TenthsOfAMillimeter)
                .getValue();
        float bm = (float) prodParams.getProduction().getPage().getBleedMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float bv = (float) prodParams.getProduction().getPage().getBleedMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeHorizontal = (float) prodParams.getProduction().getPage().getSafeMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeVertical = (float) prodParams.getProduction().getPage().getSafeMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();

        ppm.putPlane(
                newGroupId,
                PlaneType.SinglePageCut,
                new Plane(new RectF(0, 0, width, height)));
        ppm.putPlane(
                newGroupId,
                PlaneType.SinglePageBleed,
                new Plane(new RectF(-bm, -bv, width + bm, height + bv)));
        ppm.putPlane(
                newGroupId,
                PlaneType.SinglePageSafe,
                new Plane(new RectF(safeHorizontal, safeVertical, width - safeHorizontal, height - safeVertical)));

        // The demo image is optional here, unlike in the other overload.
        if (initWithDemoImage) {
            addDefaultImage(newGroupId);
        }

        return newGroupId;
    }


    /**
     * Appends a page with the given article at the end and always adds the default image.
     */
    public GroupId addPrint(int articleId) {

        List<ArticleCategory> categories;
        try {
            categories = resources.getArticleProvider().getArticleCategories(articleId);
        } catch (EntityNotFoundException e) {
            throw new PrintCreativeEditorException(e);
        }
        if (!categories.contains(ArticleCategory.PrintCreative)) {
            throw new IllegalArgumentException("can only create print creative");
        }

        // The new logical page number equals the current page count, e.g. three pages give Page3;
        // this relies on pages being numbered from 0 without gaps.
        GroupId newGroupId = GroupId.getSinglePage(ppm.getGroups().size());

        ppm.addGroup(newGroupId);
        for (SubGroupId subId : SubGroupId.values()) {
            ppm.addSubGroup(newGroupId, subId);
        }
        ConstructionManualPrintCreative prodParams;
        try {
            prodParams = resources.getConstructionManualsProvider().getConstructionManualsPrintCreative(articleId);
            this.prodParams.put(
                    newGroupId,
                    prodParams);
            ppm.setArticleId(newGroupId, articleId);
        } catch (Exception e) {
            throw new PrintCreativeEditorException("failed add print for " + articleId, e);
        }
        List<Fraction> list = prodParams.getEditor().getRatios().getFractions();
        float fraction = 1f;
        if (list != null) {
            fraction = list.get(list.size() / 2).floatValue();
        }
        float width = (float) prodParams.getProduction().getPage().getMinWidth()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue() * fraction;
        float height = (float) prodParams.getProduction().getPage().getHeight().getAs(UnitLength.TenthsOfAMillimeter)
                .getValue();
        float bm = (float) prodParams.getProduction().getPage().getBleedMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float bv = (float) prodParams.getProduction().getPage().getBleedMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeHorizontal = (float) prodParams.getProduction().getPage().getSafeMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safeVertical = (float) prodParams.getProduction().getPage().getSafeMarginVertical()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();

        ppm.putPlane(
                newGroupId,
                PlaneType.SinglePageCut,
                new Plane(new RectF(0, 0, width, height)));
        ppm.putPlane(
                newGroupId,
                PlaneType.SinglePageBleed,
                new Plane(new RectF(-bm, -bv, width + bm, height + bv)));
        ppm.putPlane(
                newGroupId,
                PlaneType.SinglePageSafe,
                new Plane(new RectF(safeHorizontal, safeVertical, width - safeHorizontal, height - safeVertical)));

        addDefaultImage(newGroupId);

        return newGroupId;
    }


    /**
     * One height per print-creative article in the provider's order; a missing manual becomes
     * IllegalStateException.
     */
    public List<Scalar<UnitLength>> getHeights() {

        List<Scalar<UnitLength>> heights = new ArrayList<Scalar<UnitLength>>();
        try {
            for (int pc : resources.getArticleProvider().getArticles(ArticleCategory.PrintCreative)) {
                heights.add(resources.getConstructionManualsProvider()
                        .getConstructionManualsPrintCreative(pc)
                        .getProduction().getPage().getHeight());
            }
        } catch (EntityNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return heights;
    }


    /**
     * Same mapping as getDefaultSize builds: article id to its non-print-creative category, the
     * last one listed winning when there are several.
     */
    public Map<Integer, ArticleCategory> getHeightCategories() {

        Map<Integer, ArticleCategory> heights = new LinkedHashMap<Integer, ArticleCategory>();
        try {
            for (Integer articleId : resources.getArticleProvider().getArticles(ArticleCategory.PrintCreative)) {
                List<ArticleCategory> categories = resources.getArticleProvider()
                        .getArticleCategories(articleId);
                for (ArticleCategory category : categories) {
                    if (category != ArticleCategory.PrintCreative) {
                        heights.put(articleId, category);
                    }
                }
            }
        } catch (EntityNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return heights;
    }


    public List<Integer> getArticles() {

        return resources.getArticleProvider().getArticles(ArticleCategory.PrintCreative);
    }


    /**
     * Set's a new right (width) for the specified groupId. It does not change the height!
     */
    public void setNewRight(GroupId groupId, float newRight, boolean resizeAreas) throws PrintCreativeEditorException {

        // The old right edge must be read before the planes are rewritten.
        float oldRight = getRight(groupId);
        setNewRight(groupId, newRight);
        if (resizeAreas) {
            // Each area's width changes by the same absolute amount as the page: 1000 to 1200 adds
            // 200 to every area width; positions stay the same.
            float dx = newRight - oldRight;
            for (Area abstractArea : ppm.getGroup(groupId).getSortedAreas()) {
                abstractArea.setWidth(abstractArea.getWidth() + dx);
            }
        }

    }


    public void setNewRight(GroupId groupId, float newRight) throws PrintCreativeEditorException {

        // Without a manual the width range can't be checked, so this is an error.
        ConstructionManualPrintCreative prodParams = this.prodParams.get(groupId);
        // no production params for this group
        if (prodParams == null) {
            throw new PrintCreativeEditorException("no prodparams defined for " + groupId
                    + " this is not expected");
        }
        // case: new right is not in a the range of min and max
        if (newRight < prodParams.getProduction().getPage().getMinWidth()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue()
                || newRight > prodParams.getProduction().getPage().getMaxWidth()
                        .getAs(UnitLength.TenthsOfAMillimeter).getValue()) {
            // Widths outside the manual's inclusive minimum to maximum range are rejected before
            // any plane is touched.
            throw new PrintCreativeEditorException("new width (" + newRight
                    + ") is not in between "
                    + prodParams.getProduction().getPage().getMinWidth()
                            .getAs(UnitLength.TenthsOfAMillimeter)
                    + " and "
                    + prodParams.getProduction().getPage().getMaxWidth()
                            .getAs(UnitLength.TenthsOfAMillimeter));

        }

        float bleed = (float) prodParams.getProduction().getPage().getBleedMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        float safe = (float) prodParams.getProduction().getPage().getSafeMarginHorizontal()
                .getAs(UnitLength.TenthsOfAMillimeter).getValue();
        // rect of the single layer
        RectF rect = ppm.getPlaneBounds(groupId, PlaneType.SinglePageCut);
        rect.right = newRight;
        ppm.putPlane(
                groupId,
                PlaneType.SinglePageCut,
                new Plane(rect));

        // the bleed rectangle
        rect = ppm.getPlaneBounds(groupId, PlaneType.SinglePageBleed);
        // Example: new right 1200 with bleed 30 and safe 50 sets cut right to 1200, bleed right to
        // 1230 and safe right to 1150.
        rect.right = bleed + newRight;
        ppm.putPlane(
                groupId,
                PlaneType.SinglePageBleed,
                new Plane(rect));
        // the safe rect
        rect = ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe);
        rect.right = newRight - safe;
        ppm.putPlane(
                groupId,
                PlaneType.SinglePageSafe,
                new Plane(rect));

        // after set the new productionParams we must update the productionBackground
        updateProductionBackground(groupId);

    }


    /**
     * @param groupId
     *        - current Page
     * @return right edge of the cut plane
     */
    public float getRight(GroupId groupId) {

        // The cut plane is the page's trimmed size, so its right edge is the page width in tenths
        // of a millimetre.
        return ppm.getPlaneBounds(groupId, PlaneType.SinglePageCut).right;
    }


    /**
     * Bottom edge of the cut plane, i.e. the page height.
     */
    public float getBottom(GroupId groupId) {

        return ppm.getPlaneBounds(groupId, PlaneType.SinglePageCut).bottom;
    }


    /**
     * Aspect ratios offered by the page's manual; initEmpty and addPrint use the middle one.
     */
    public List<Fraction> getFractions(GroupId groupId) {

        return prodParams.get(groupId).getEditor().getRatios().getFractions();
    }


    /**
     * Adds one image area in the USER subgroup covering the bleed plane, so it reaches past the
     * cut edge on all sides.
     */
    private void addDefaultImage(GroupId groupId) {

        ppm.addArea(
                groupId,
                SubGroupId.USER(),
                AreaType.Image).set(ppm.getPlaneBounds(groupId, PlaneType.SinglePageBleed));

    }


    /**
     * Replaces the page's production background and returns the ids of the areas it added, which
     * is empty when background is null.
     */
    public List<String> setProductionBackground(Id background, GroupId groupId) {

        String oldId = null;
        // Every existing background area is removed; the id of the last one removed is kept so the
        // replacement reuses it.
        for (Area abstractArea : ppm.getGroup(groupId).getSortedAreas()) {
            if (abstractArea.hasAbstraction(AreaProductionBackground.class)) {
                ppm.removeArea(abstractArea.getId());
                oldId = abstractArea.getId();
            }
        }
        // if background is null so return a empty List
        if (background == null) {
            // A null background only clears the page.
            return new ArrayList<String>(0);
        }
        // if old id of background is null make a new random ID.
        if (oldId == null) {
            // With no previous background a new unique id is formed from the prefix and a random
            // UUID.
            oldId = PREFIX_PRODUCTION_BACKGROUND + UUID.randomUUID().toString();
        }
        // add background again
        AreaProductionBackground abstraction;
        Area area = ppm.addArea(groupId, SubGroupId.BACKGROUND(), oldId, AreaType.ProductionBackground);
        abstraction = area.getAbstraction(AreaProductionBackground.class);
        abstraction.setBackground(background);
        abstraction.setAlignment(BackgroundAlignment.CENTER2);
        // The new background is centred and sized to the current bleed plane.
        abstraction.getArea().set(ppm.getPlaneBounds(groupId, PlaneType.SinglePageBleed));

        List<String> areas = new ArrayList<String>(1);
        areas.add(area.getId());
        return areas;
    }


    /**
     * get the bakground id for groupId( page reference)
     * 
     * @param groupId
     * @return 'null' if the current page has no background
     */
    public String getBackgroundId(GroupId groupId) {

        // The first background area decides the result; its id is reported by the name of its
        // path.
        for (Area abstractArea : ppm.getGroup(groupId).getSortedAreas()) {
            if (abstractArea.hasAbstraction(AreaProductionBackground.class)) {
                AreaProductionBackground abstraction = abstractArea.getAbstraction(AreaProductionBackground.class);
                if (abstraction.getBackground() != null) {
                    return abstraction.getBackground().toPath().getName();
                } else {
                    return null;
                }
            }
        }
        return null;
    }


    /**
     * Re-applies the page's current background after a plane change so its area matches the new
     * bleed plane; pages without one are left alone.
     */
    private void updateProductionBackground(GroupId groupId) {

        Id background = null;
        // If several background areas exist, the last one in sorted order supplies the id.
        for (Area abstractArea : ppm.getGroup(groupId).getSortedAreas()) {
            if (abstractArea.hasAbstraction(AreaProductionBackground.class)) {
                background = abstractArea.getAbstraction(AreaProductionBackground.class).getBackground();
            }
        }
        if (background != null) {
            setProductionBackground(background, groupId);
            LoggerFactory
                    .getLogger(PrintCreativeEditor.class)
                    .info("updating Production Background with following Plane "
                            + ppm.getPlaneBounds(groupId, PlaneType.SinglePageBleed));
        }
    }


    /**
     * Returns the live document, so changes made through it bypass the manual map.
     */
    public ProjectDocumentCreativePrint getDocument() {

        return ppm;
    }


    /**
     * Returns the editor's own map, not a copy; changes to it affect every later size lookup.
     */
    public Map<GroupId, ConstructionManualPrintCreative> getConstructionManual() {

        return prodParams;
    }


    public CWResources getResources() {

        return resources;

    }


    /**
     * Iterates a sorted copy, so changing pages during iteration does not disturb the loop.
     */
    @Override
    public Iterator<Group> iterator() {

        return getGroups().iterator();
    }


    /**
     * @return A list of pages with ascending order regarding the logical pagenumbers.
     */
    public List<Group> getGroups() {

        // Copies the document's groups so sorting leaves the document's own collection order
        // unchanged.
        List<Group> tmp = new ArrayList<Group>(ppm.getGroups());
        // sort method
        Collections.sort(tmp, new Comparator<Group>() {

            // Orders ascending by logical page number; page ids are expected to be distinct.
            @Override
            public int compare(Group first, Group second) {

                /*
                 * Compare the logical page number, so 1 smaller 2 smaller 3 ...
                 */
                return (first.getId().getLogicalPageNumber() < second.getId().getLogicalPageNumber() ? -1 : 1);

            }
        });
        return tmp;
    }


    /**
     * Ids in ascending page order, used by the shift loops to find neighbouring pages by index.
     */
    public List<GroupId> getGroupIDs() {

        List<GroupId> ids = new ArrayList<GroupId>();
        for (Group group : getGroups()) {
            ids.add(group.getId());
        }
        return ids;
    }


    /**
     * get GroupId of last group.
     * 
     * @return lastGroupId
     */
    public GroupId getLastGroupId() {

        // Needs at least one page; the last element of the sorted list is the highest page number.
        List<Group> groups = getGroups();
        return groups.get(groups.size() - 1).getId();
    }


    /* (non-Javadoc)
     * @see de.brilaro.cewe.ModelEditor#setModel(java.lang.Object)
     */
    @Override
    public void setModel(ProjectDocumentCreativePrint model) {

        // Unlike invalidate, replaces only the document and leaves the manual map as it was.
        this.ppm = model;

    }

}
