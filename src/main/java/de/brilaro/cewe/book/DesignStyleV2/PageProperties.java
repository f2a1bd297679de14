/*
 * Picks page layouts and backgrounds for a design style, and maps between page numbers and
 * group/plane pairs. The page number is the key step. computeCewePageNumber turns a group and
 * plane into one number. findMatchingTemplate uses that number to choose a style template: first
 * pages, then pages counted from the end, then a repeating cycle. The template gives an
 * orientation, and findMatchingTemplateIds filters layouts through it. applyLayout puts a randomly
 * picked layout into the document. applyBackground and setBackground put a rotating background
 * into the shared production background areas of each group.
 */
package de.brilaro.cewe.book.DesignStyleV2;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.Backgrounds;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Page;
import de.brilaro.cewe.resources.designstyle.V2.model.PageType;
import de.brilaro.cewe.resources.designstyle.V2.model.PageTypeEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Pages;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.datasource.abstractions.dao.Id;

public class PageProperties {

    /**
     * Id prefix of the left page's background area; getBackgroundArea matches existing areas with
     * startsWith and adds a unique suffix when it creates one.
     */
    public static final String UID_PREFIX_LEFT_BACKGROUND = "page_production_background_left_";

    public static final String UID_PREFIX_RIGHT_BACKGROUND = "page_production_background_right_";



    public static class PagePropertiesRuntimeData {

    }

    /**
     * Carries the image range whose search found no layout, so the caller can see which range
     * failed.
     */
    public static class MissingLayoutsException extends ApplicationException {

        int minImages;
        int maxImages;

        public MissingLayoutsException(int minImages, int maxImages) {
            this.minImages = minImages;
            this.maxImages = maxImages;
        }

        public int getMinImages() {
            return minImages;
        }

        public int getMaxImages() {
            return maxImages;
        }

    }

    public static Orientation findMatchingOrientation(DesignStyleV2 designStyle, ProjectDocumentBook projectDocumentBook, CWResources resources,
                                                      GroupId groupId, PlaneType planeType) throws ApplicationException {
        // The orientation is looked up from the book's article categories before the page's
        // template is found.
        OrientationEnum orientationEnum = getOrientationEnum(resources, projectDocumentBook);
        return findMatchingTemplate(designStyle, projectDocumentBook, groupId, planeType).getOrientation(orientationEnum);
    }

    /**
     * Walks the article's categories in order and returns the first one that OrientationEnum maps
     * to a value. Returns null if no category maps; a missing article is wrapped in
     * ApplicationException.
     */
    public static OrientationEnum getOrientationEnum(CWResources resources, ProjectDocumentBook projectDocumentBook)
            throws ApplicationException {
        try {
            Iterable<ArticleCategory> categories = resources.getArticleProvider().getArticleCategories(
                    projectDocumentBook.getArticleIdAsInt());
            OrientationEnum orientationEnum = null;
            for (ArticleCategory articleCategory : categories) {
                orientationEnum = OrientationEnum.fromArticleCategory(articleCategory);
                if (orientationEnum != null) break;
            }
            return orientationEnum;
        } catch (EntityNotFoundException e) {
            throw new ApplicationException(e);
        }
    }

    public static Orientation findMatchingOrientation(DesignStyleV2 designStyle, ProjectDocumentBook projectDocumentBook,
                                                      OrientationEnum orientationEnum, GroupId groupId, PlaneType planeType)
            throws ApplicationException {
        return findMatchingTemplate(designStyle, projectDocumentBook, groupId, planeType).getOrientation(orientationEnum);
    }

    public static List<String> findMatchingTemplateIds(PagePropertiesRuntimeData runtimeData, DesignStyleV2 designStyle,
                                                ProjectDocumentBook projectDocumentBook, GroupId groupId,
                                                PlaneType planeType, CWResources resources, int minImages, int maxImages,
                                                int maxTexts) throws ApplicationException {
        // The orientation comes from the template chosen for this page position. Its page type
        // list can name a fixed layout, and its layout filter narrows the search.
        Orientation orientation = findMatchingOrientation(designStyle, projectDocumentBook, resources, groupId, planeType);

        PageTypeEnum pte = PageTypeEnum.fromGroupId(groupId);

        // A page type entry that matches this group's page type wins outright. Its single id is
        // returned, and the image and text limits are never checked.
        if (orientation.getPageType()!=null) {
            for (PageType pt : orientation.getPageType()) {
                if (pt.getPageType() == pte) {
                    return Arrays.asList(pt.getId());
                }
            }
        }

        LayoutProvider mLayoutProvider = resources.getLayoutProvider();
        LayoutProvider.LayoutFilterRef filters = orientation.getLayoutFilter(mLayoutProvider);
        List<LayoutProvider.Filter> rfilters = new ArrayList<>(3);
        // Three filters, all of which must hold: the page type, image areas from minImages to
        // maxImages, and text areas from 0 to maxTexts.
        rfilters.add(new LayoutProvider.Filter(FilterEnum.PageType, pte.getTemplateFilterValue()));
        rfilters.add(new LayoutProvider.FilterBetween(FilterEnum.ImageAreas, minImages, maxImages));
        rfilters.add(new LayoutProvider.FilterBetween(FilterEnum.TextAreas, 0, maxTexts));

        List<String> templateIds;
        try {
            templateIds = mLayoutProvider.getTemplateIdsByFilter(rfilters, filters);
            // An empty result is treated like a not-found error, so both cases raise
            // MissingLayoutsException with the requested image range.
            if(templateIds.size() == 0){
                throw new EntityNotFoundException();
            }
        } catch (EntityNotFoundException e) {
            throw new MissingLayoutsException(minImages, maxImages);
        }
        return templateIds;
    }

    /**
     * Only LeftPageBleed selects the left cut and safe planes; every other plane type, the spine
     * included, uses the right ones. The inset rect is taken from the given plane itself.
     */
    public static void applyLayout(ProjectDocumentBook projectDocumentBook, GroupId groupId, PlaneType planeType, Template template) {
        final RectF cutRect = projectDocumentBook
                .getPlane(groupId, planeType==PlaneType.LeftPageBleed ? PlaneType.LeftPageCut : PlaneType.RightPageCut)
                .getInset()
                .asRectF();

        final RectF safeRect = projectDocumentBook
                .getPlane(groupId, planeType==PlaneType.LeftPageBleed ? PlaneType.LeftPageSafe : PlaneType.RightPageSafe)
                .getInset()
                .asRectF();

        final RectF insetRect = projectDocumentBook
                .getPlane(groupId, planeType)
                .getInset()
                .asRectF();

        UtilEditor.setTemplate(projectDocumentBook, groupId, null, template,
                null,
                new UtilEditor.TemplateProvider() {
                    @Override
                    public boolean isAreaInPlane(Area area, RectF rectF) {
                        // An area belongs to a plane when its centre lies in the rect. For
                        // example, left 10 and width 20 give a centre x of 20.
                        return rectF.contains(
                                area.getLeft() + area.getWidth()/2f,
                                area.getTop() + area.getHeight()/2f
                        );
                    }
                },
                cutRect,
                safeRect,
                insetRect,
                UtilWDYPPM.Orientation.DEFAULT,
                new UtilEditor.MatrixOperations() {
                    @Override
                    public void resetMatrix(Area area) {


                    }
                });
    }

    public static Ruleset applyLayout(PagePropertiesRuntimeData runtimeData,DesignStyleV2 designStyle, ProjectDocumentBook projectDocumentBook, GroupId groupId,
                                                   PlaneType planeType, CWResources resources, int minImages, int maxImages,
                                                   int maxTexts) throws ApplicationException {
        List<String> foundTemplate = findMatchingTemplateIds(runtimeData,designStyle, projectDocumentBook, groupId, planeType, resources, minImages, maxImages, maxTexts);
        if(foundTemplate.size() <=0){
            throw new ApplicationException("no templates left");
        }
        // Picks a random index in 0..size-1. With 3 ids and Math.random() = 0.7, 3 * 0.7 = 2.1
        // truncates to 2.
        String chosenTemplateId = foundTemplate.get((int) (foundTemplate.size() * Math.random()));

        Orientation orientation = findMatchingOrientation(designStyle, projectDocumentBook, resources, groupId, planeType);

        // For the spine, the ruleset is returned without loading or applying the chosen template.
        if(planeType == PlaneType.CoverSpineBleed){
            return orientation.getEffectiveRuleset();
        }

        LayoutProvider mLayoutProvider = resources.getLayoutProvider();
        Template template;
        try {
            // The template is resolved under the same orientation filter that was used to find its
            // id. A null result is turned into the same error as a not-found.
            template = mLayoutProvider.getTemplateById(chosenTemplateId, orientation.getLayoutFilter(mLayoutProvider));
            if (template == null) {
                throw new EntityNotFoundException(chosenTemplateId);
            }
        } catch (EntityNotFoundException e) {
            throw new ApplicationException("missing template " + chosenTemplateId);
        }

        // The layout is applied before the ruleset is returned, so the caller applies backgrounds
        // to a page that already has its layout.
        applyLayout(projectDocumentBook, groupId, planeType, template);

        return orientation.getEffectiveRuleset();
    }


    public static void applyPageProperties(PagePropertiesRuntimeData runtimeData, CWProjectBook cwProjectBook, Ruleset ruleset, CounterState counterState,
                                           GroupId groupId, PlaneType planeType) throws ApplicationException {
        try{

            // The model is cast to ProjectDocument. Any failure here or in applyBackground,
            // including runtime errors, comes back as ApplicationException.
            ProjectDocument projectDocument = (ProjectDocument)cwProjectBook.getModel().get();
            applyBackground(runtimeData, projectDocument, groupId, planeType, ruleset, counterState);



        }catch(Throwable t){
            throw new ApplicationException(t);
        }
    }

    /**
     * Numbers 0 to 2 are the cover: left page, spine, right page. From 3 on, each pair of numbers
     * is one double page, with the even offset on the left. For example, 6 gives offset 3, which
     * is getDoublePage(1) on the right. Results go into element 0 of the two out arrays.
     */
    public static void computeWdyFromPageNumber(int cewePageNumber, GroupId[] outGroupId, PlaneType[] outPlaneType) {
        if (cewePageNumber < 3) {
            outGroupId[0] = GroupId.Cover;
            switch (cewePageNumber) {
                case 0:
                    outPlaneType[0] = PlaneType.LeftPageBleed;
                    break;
                case 1:
                    outPlaneType[0] = PlaneType.CoverSpineBleed;
                    break;
                case 2:
                    outPlaneType[0] = PlaneType.RightPageBleed;
                    break;
                default:
                    break;
            }
        } else {
            int internalPn = cewePageNumber - 3;
            outGroupId[0] = GroupId.getDoublePage(internalPn / 2);
            outPlaneType[0] = (internalPn & 0x1) == 0 ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed;
        }
    }

    /**
     * On the cover, only the left, right and spine planes are accepted. Any other group gives 3 +
     * (logical page - 1) * 2, plus 1 for the right page, so logical page 2 right is 3 + 2 + 1 = 6.
     * Every plane other than RightPageBleed counts as left.
     */
    public static int computeCewePageNumber(GroupId groupId, PlaneType planeType) {
        int pageNum;
        if (groupId == GroupId.Cover) {
            switch (planeType) {
                case LeftPageBleed:
                    pageNum = 0;
                    break;
                case RightPageBleed:
                    pageNum = 2;
                    break;
                case CoverSpineBleed:
                    pageNum = 1;
                    break;
                default:
                    throw new IllegalArgumentException("unsupported plane " + planeType);
            }
        } else {
            pageNum = 3 + (groupId.getLogicalPageNumber() - 1) * 2;
            if (planeType == PlaneType.RightPageBleed) {
                pageNum++;
            }
        }
        return pageNum;
    }

    public static de.brilaro.cewe.resources.designstyle.V2.model.Template findMatchingTemplate(DesignStyleV2 designStyle, ProjectDocument projectDocument, GroupId groupId, PlaneType planeType) throws ApplicationException {
        Pages pagesElement = designStyle.getPages();
        int ceweNumber = computeCewePageNumber(groupId, planeType);
        // page numbers from 4 on are shifted down by one
        if (ceweNumber >= 4) {
            ceweNumber--;
        }
        // Numbers inside the firstPages range index that array directly.
        if (ceweNumber < pagesElement.getFirstPages().length) {
            return designStyle.getTemplates()
                    .getTemplate(pagesElement.getFirstPages()[ceweNumber].getTemplate());
        } else {
            List<Group> groups = projectDocument.getGroups();
            // The distance to the end is measured from the left page of the last group to the
            // shifted page number. A page in particularPages matches when its offsetToLastPage
            // equals that distance, and the first match wins.
            int distanceToEnd = computeCewePageNumber(groups.get(groups.size() - 1).getId(), PlaneType.LeftPageBleed) - ceweNumber;

            for (Page page : pagesElement.getParticularPages()) {
                if (page.getPosition().getOffsetToLastPage() == distanceToEnd) {
                    return designStyle.getTemplates().getTemplate(page.getTemplate());
                }
            }

            if (pagesElement.getUndefinedPages() != null && pagesElement.getUndefinedPages().length != 0) {
                // Pages with no other match cycle through undefinedPages. With 3 first pages, 2
                // undefined pages and number 6, the index is 3 and 3 % 2 = 1.
                int undefPageIndex = ceweNumber - pagesElement.getFirstPages().length;
                return designStyle.getTemplates().getTemplate(pagesElement.getUndefinedPages()[undefPageIndex % pagesElement.getUndefinedPages().length].getTemplate());
            } else {
                throw new ApplicationException("no template for page " + ceweNumber);
            }
        }
    }

    protected static void applyBackground(PagePropertiesRuntimeData data, ProjectDocument projectDocument, GroupId groupId, PlaneType planeType, Ruleset ruleset, CounterState counterState) {
        Backgrounds backgrounds = ruleset.getBackgrounds();
        if (backgrounds == null || backgrounds.getBackgroundCount() == 0) {
            return;
        }


        // The counter state gives a running count from the ruleset's iterate, reset and order
        // settings. Taking it modulo the background count keeps the index in range, so with 4
        // backgrounds a count of 9 picks entry 1.
        int counter = counterState.getCounter(ruleset, backgrounds.getIterate(), backgrounds.getReset(), backgrounds.getOrder(), null) % backgrounds.getBackgroundCount();

        String backgroundId = backgrounds.getBackgroundId(counter );
        // A null or empty background id leaves the page's current background unchanged.
        if (backgroundId != null && !backgroundId.isEmpty()) {
            setBackground(projectDocument, groupId, planeType, Id.create("cw", "backgrounds", backgroundId));
        }
    }

    /**
     * Returns false whenever the left background is null, even when the right one is null too.
     * Both areas are created if they are missing, as a side effect.
     */
    public static boolean doublePageBackgroundsEqual(ProjectDocument projectDocument, GroupId groupId) {
        AreaProductionBackground left = getBackgroundArea(projectDocument, groupId, PlaneType.LeftPageBleed);
        AreaProductionBackground right = getBackgroundArea(projectDocument, groupId, PlaneType.RightPageBleed);
        if (left.getBackground() == null) {
            return false;
        }
        return left.getBackground().equals(right.getBackground());
    }

    public static void setBackground(ProjectDocument projectDocument, GroupId groupId, PlaneType planeType, Id
            background) {
        // On the cover, the given plane is ignored. The one spine background area is set and
        // centred with CENTER2.
        if (groupId == GroupId.Cover) {
            AreaProductionBackground areaProductionBackground = getBackgroundArea(projectDocument, groupId, PlaneType.CoverSpineBleed);
            areaProductionBackground.setAlignment(BackgroundAlignment.CENTER2);
            areaProductionBackground.setBackground(background);
        } else {
            // The page that was set is compared with the facing page's current background to
            // decide the alignment of both halves.
            AreaProductionBackground me = getBackgroundArea(projectDocument, groupId, planeType);
            me.setBackground(background);
            AreaProductionBackground other = getBackgroundArea(projectDocument, groupId, planeType == PlaneType.LeftPageBleed ?
                    PlaneType.RightPageBleed : PlaneType.LeftPageBleed);

            // When both halves carry the same background, the left page is aligned LEFT and the
            // right page RIGHT. When they differ, both are centred.
            if(doublePageBackgroundsEqual(projectDocument, groupId)){
                if(planeType== PlaneType.RightPageBleed){
                    me.setAlignment(BackgroundAlignment.RIGHT);
                    other.setAlignment(BackgroundAlignment.LEFT);
                }else{
                    me.setAlignment(BackgroundAlignment.LEFT);
                    other.setAlignment(BackgroundAlignment.RIGHT);
                }
            }else{
                me.setAlignment(BackgroundAlignment.CENTER);
                other.setAlignment(BackgroundAlignment.CENTER);
            }
        }
    }

    public static AreaProductionBackground getBackgroundArea(ProjectDocument projectDocument, GroupId groupId,
                                                             PlaneType planeType) {
        // Each plane type gives a prefix plus the bleed and cut planes used for the area's rect.
        // The spine uses the single-page planes.
        String prefix = "";
        PlaneType planeBleed = null;
        PlaneType planeCut = null;


        switch (planeType) {
            case LeftPageBleed:
                prefix = UID_PREFIX_LEFT_BACKGROUND;
                planeBleed = PlaneType.LeftPageBleed;
                planeCut = PlaneType.LeftPageCut;
                break;
            case RightPageBleed:
                prefix = UID_PREFIX_RIGHT_BACKGROUND;
                planeBleed = PlaneType.RightPageBleed;
                planeCut = PlaneType.RightPageCut;
                break;
            case CoverSpineBleed:
                prefix = "cover_production_background";
                planeBleed = PlaneType.SinglePageBleed;
                planeCut = PlaneType.SinglePageCut;
                break;
            default:
                throw new IllegalArgumentException("unsup plane type " + planeType);
        }

        Group group = projectDocument.getGroup(groupId);

        // An existing area is found by prefix, not by full id. Its rect is set again on every
        // call, so it follows changes to the planes.
        for (Area area : group.getSubGroup(SubGroupId.BACKGROUND())) {
            if (area.getId().startsWith(prefix)) {
                area.set(BookEditor.getBackgroundRect(projectDocument, groupId, planeBleed, planeCut));
                return area.getAbstraction(AreaProductionBackground.class);
            }
        }

        String id;
        // Double pages get a prefix plus the next UUID. The cover uses the bare prefix, so it
        // keeps a single fixed id.
        if (groupId != GroupId.Cover) {
            id = prefix + projectDocument.nextUUID();
        } else {
            id = prefix;
        }

        Area bg = projectDocument.addArea(groupId, SubGroupId.BACKGROUND(), id, AreaType.ProductionBackground);

        bg.set(BookEditor.getBackgroundRect(projectDocument, groupId, planeBleed, planeCut));
        return bg.getAbstraction(AreaProductionBackground.class);
    }
}
