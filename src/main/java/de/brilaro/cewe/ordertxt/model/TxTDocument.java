/*
 * Collects everything ordered for one article and turns it into an OrderPosition: pages with their
 * objects, backgrounds and supplements, document-level supplements, a metafile, properties and a
 * predefined project. asOrderPosition builds the full position and numbers every part with a
 * running orderPartId in a fixed order. asOrderPositionCalculation builds a reduced position that
 * holds only supplements and content parts with an article id, stripped of geometry and file data.
 * Both end by rewriting each part's reference from a unique id tag to the orderPartId of the
 * tagged part on the same page.
 */
package de.brilaro.cewe.ordertxt.model;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderPositionParts;
import de.brilaro.cewe.xtci.model.OrderPositionProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public class TxTDocument {
    private int articleId;
    private int quantity;
    private String title;
    private int pageCount;
    /**
     * asOrderPosition throws while this is null; asOrderPositionCalculation accepts null and then
     * adds no page parts.
     */
    private List<TxTPage> pages;
    private List<TxTSupplement> supplements;
    private TxTMetafile metafile;
    /**
     * Filled only through setProperty, which keeps each group and name pair unique;
     * asOrderPosition copies every entry into the position's properties.
     */
    private List<TxTProperty> properties = new ArrayList<>();

    /**
     * When set, asOrderPosition adds a group 0 property named after it, with its style id as the
     * value.
     */
    private TxtPredefinedProject predefinedProject;


    public TxTMetafile getMetafile() {
        return metafile;
    }

    public void setMetafile(TxTMetafile metafile) {
        this.metafile = metafile;
    }


    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public List<TxTPage> getPages() {
        return pages;
    }

    public void setPages(List<TxTPage> pages) {
        this.pages = pages;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public List<TxTSupplement> getSupplements() {
        return supplements;
    }

    public void setSupplements(List<TxTSupplement> supplements) {
        this.supplements = supplements;
    }





    /**
     * Returns the first property whose group and name match, or null. A non-null group needs an
     * equal property group, and a null group matches only properties without one. Example:
     * findProperty(null, "size") skips a property in group 2 named size but returns one with no
     * group. name must not be null, since equals is called on it.
     */
    @Nullable
    public synchronized TxTProperty findProperty(Integer group, String name) {
        for (TxTProperty p : properties) {
            if (group != null) {
                if (p.getPropertyGroup() == null || group.intValue() != p.getPropertyGroup()) {
                    continue;
                }
            } else {
                if (p.getPropertyGroup() != null) {
                    continue;
                }
            }
            if (!name.equals(p.getName())) {
                continue;
            }

            return p;
        }
        return null;
    }

    /**
     * Overwrites the value of an existing property with the same group and name, or else appends a
     * new one, so a pair never occurs twice when all writes come through here. Calling the
     * synchronized findProperty from inside works because Java monitors are reentrant.
     */
    public synchronized void setProperty(Integer group, String name, String value) {
        TxTProperty p = findProperty(group, name);
        if (p != null) {
            p.setValue(value);
        } else {
            p = new TxTProperty(group, name, value);
            properties.add(p);
        }


    }

    public TxtPredefinedProject getPredefinedProject() {
        return predefinedProject;
    }

    public void setPredefinedProject(TxtPredefinedProject predefinedProject) {
        this.predefinedProject = predefinedProject;
    }

    /**
     * Full conversion with archive off, optimize on and lab montage on.
     */
    public OrderPosition asOrderPosition() {
        return asOrderPosition(false, true, true);
    }


    /**
     * Builds a reduced order position for calculation; it does not contain all information.
     */
    public OrderPosition asOrderPositionCalculation() {
        // Ids start at zero and follow the order of appending: for each page its supplements and
        // then its qualifying content parts, and after all pages the document supplements. No
        // pagesize, background, layer or metafile parts are made here.
        int orderPartIndex = 0;
        OrderPosition p = new OrderPosition();
        p.setArtId(getArticleId());
        p.setQuantity(getQuantity());

        if (getPages() != null) {
            for (int i = 0; i < pages.size(); i++) {
                TxTPage page = pages.get(i);

                if (page.getSupplements() != null) {
                    for (TxTSupplement supplement : page.getSupplements()) {
                        OrderPositionPart opp = supplement.asOrderPositionPart();
                        opp.setOrderPartId(orderPartIndex);
                        orderPartIndex++;
                        // The parts holder and its list are created only when missing, on the
                        // first part added.
                        if (p.getParts() == null){
                            p.setParts(new OrderPositionParts());
                        }
                        if (p.getParts().getParts() == null){
                            p.getParts().setParts(new ArrayList<OrderPositionPart>());
                        }

                        p.getParts().getParts().add(opp);
                    }
                }


                if (page.getObjects() != null) {
                    for (TxTObject o : page.getObjects()) {
                        // Only content objects with an article id count; layer content and other
                        // object types are left out.
                        if (o instanceof TxTContent) {
                            if (((TxTContent) o).getArticleId() != null) {
                                OrderPositionPart opp = o.asOrderPositionPart();
                                // Position, size, rotation and file data are cleared, so the part
                                // keeps its content type, article id and quantity one but no
                                // geometry or file details.
                                opp.setPositionX(null);
                                opp.setPositionY(null);
                                opp.setPositionZ(null);
                                opp.setFilesize(null);
                                opp.setFilename(null);
                                opp.setRotation(null);
                                opp.setWidth(null);
                                opp.setHeight(null);
                                opp.setOrderPartId(orderPartIndex);
                                orderPartIndex++;
                                if (p.getParts() == null){
                                    p.setParts(new OrderPositionParts());
                                }
                                if (p.getParts().getParts() == null){
                                    p.getParts().setParts(new ArrayList<OrderPositionPart>());
                                }

                                p.getParts().getParts().add(opp);
                            }
                        }
                    }
                }
            }

        }


        if (getSupplements() != null) {
            for (TxTSupplement supplement : getSupplements()) {
                OrderPositionPart opp = supplement.asOrderPositionPart();
                opp.setOrderPartId(orderPartIndex);
                orderPartIndex++;
                if (p.getParts() == null){
                    p.setParts(new OrderPositionParts());
                }
                if (p.getParts().getParts() == null){
                    p.getParts().setParts(new ArrayList<OrderPositionPart>());
                }
                p.getParts().getParts().add(opp);
            }
        }


        // Resolves references. A part whose referenceOrderPartId is set has that value matched
        // against the uniqueIdTag of the parts on the same position page, and it is replaced by
        // the matching part's orderPartId; the first match wins, and an unmatched reference
        // throws. Example: a reference equal to the tag of the part numbered 4 on the same page
        // becomes 4.
        if (p != null && p.getParts() != null && p.getParts().getParts() != null) {
            for (OrderPositionPart r : p.getParts().getParts()) {
                if (r.getReferenceOrderPartId() != null) {
                    boolean found = false;
                    Iterator<OrderPositionPart> it = p.getParts().getParts().iterator();
                    while (it.hasNext()) {
                        OrderPositionPart t = it.next();
                        if (t.getUniqueIdTag() == null) {
                            continue;
                        }

                        if (r.getReferenceOrderPartId().equals(t.getUniqueIdTag())) {
                            if (t.getPositionPage().equals(r.getPositionPage())) {
                                r.setReferenceOrderPartId(t.getOrderPartId());
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        throw new RuntimeException("referenced order part not found: " + r.getReferenceOrderPartId()+"  part: " + r.toString());
                    }
                }
            }
        }
        return p;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Builds the full position and needs pages and a nonzero page count. Parts are numbered from
     * zero in this order: for each page its supplements, a pagesize part, the background if any
     * and every object; then the document supplements; last the metafile. aborted is stored as the
     * archive flag.
     */
    public OrderPosition asOrderPosition(boolean aborted, boolean isOptimized, boolean isLabMontage) {
        if (pages == null) {
            throw new RuntimeException("you have not set any pages yet");
        }
        OrderPosition p = new OrderPosition();


        // initProperties is called only when at least one stored property is to be copied.
        if (!properties.isEmpty()) {
            p.initProperties();
            for (TxTProperty oldp : properties) {
                p.getProperties().getProperties().add(oldp.asOrderPositionProperty());
            }
        }

        p.setArtId(getArticleId());
        p.setArchive(aborted);
        p.setOptimize(isOptimized);
        p.setLabMontage(isLabMontage);
        // Fixed values: 10 units per millimetre, which matches the tenths of a millimetre used for
        // page sizes below, and a bleed difference of 3.
        p.setUnitsPerMM(10);
        p.setQuantity(getQuantity());
        p.setBleedDifference(3);
        // Zero means the count was never set and is rejected; a negative count is allowed and
        // leaves the page count null in the output.
        if (pageCount == 0) {
            throw new RuntimeException("pageCount has not been set");
        }
        if (pageCount > 0) {
            p.setPages(pageCount);
        } else {
            p.setPages(null);
        }
        p.setTitle(clampTitle(getTitle()));
        int orderPartIndex = 0;
        // pages is non-null here, so a fresh parts list is always created, and the later appends
        // for document supplements and the metafile can rely on it.
        if (getPages() != null) {
            p.setParts(new OrderPositionParts());

            p.getParts().setParts(new ArrayList<OrderPositionPart>());
            for (int i = 0; i < pages.size(); i++) {
                TxTPage page = pages.get(i);

                if (page.getSupplements() != null) {
                    for (TxTSupplement supplement : page.getSupplements()) {
                        OrderPositionPart opp = supplement.asOrderPositionPart();
                        opp.setOrderPartId(orderPartIndex);
                        orderPartIndex++;
                        if (p.getParts() == null){
                            p.setParts(new OrderPositionParts());
                        }
                        if (p.getParts().getParts() == null){
                            p.getParts().setParts(new ArrayList<OrderPositionPart>());
                        }

                        p.getParts().getParts().add(opp);
                    }
                }

                TxTBackground bkg = page.getBackground();

                // Each page needs a width and a height. They become the pagesize part in tenths of
                // a millimetre, so a page 210 mm wide gets width 2100.
                if (page.getWidth() == null || page.getHeight() == null) {
                    throw new RuntimeException("you have to set the width and height of a page");
                }
                OrderPositionPart opp = new OrderPositionPart();
                opp.setOrderPartId(orderPartIndex);
                opp.setType("pagesize");
                opp.setWidth(page.getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue());
                opp.setHeight(page.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue());
                opp.setPositionPage(page.getPosition());
                p.getParts().getParts().add(opp);
                orderPartIndex++;

                // The background follows the pagesize part and takes the page's position page.
                if (bkg != null) {

                    OrderPositionPart bkgPart = bkg.asOrderPositionPart();
                    LoggerFactory.getLogger(getClass()).info("" + bkgPart.getRotation());
                    bkgPart.setPositionPage(page.getPosition());
                    bkgPart.setOrderPartId(orderPartIndex);
                    orderPartIndex++;
                    p.getParts().getParts().add(bkgPart);
                }

                // Unlike the calculation path, getObjects is not null-checked here, so each page
                // needs an object list, empty if it has no objects. Every object, layers included,
                // becomes a part on this page.
                for (TxTObject o : page.getObjects()) {
                    OrderPositionPart oPP = o.asOrderPositionPart();
                    oPP.setPositionPage(page.getPosition());
                    oPP.setOrderPartId(orderPartIndex);
                    orderPartIndex++;

                    p.getParts().getParts().add(oPP);


                    // Once a non-null content id is recorded, any content object with a different
                    // one, null included, throws. Example: ids A then A pass, while A then B
                    // throws.
                    if (o instanceof TxTContent) {
                        TxTContent c = (TxTContent) o;
                        if (p.getContentId() != null && !p.getContentId().equals(c.getContentId()) ) {
                            throw new RuntimeException("Found two different content-id.");
                        }
                        p.setContentId( c.getContentId() );
                    }
                }
            }
        }

        // Document supplements come after the parts of every page.
        if (getSupplements() != null) {
            for (TxTSupplement supplement : getSupplements()) {
                OrderPositionPart opp = supplement.asOrderPositionPart();
                opp.setOrderPartId(orderPartIndex);
                orderPartIndex++;
                p.getParts().getParts().add(opp);
            }
        }

        // The metafile takes the next id without advancing the counter, because it is the last
        // part numbered.
        if (getMetafile() != null) {
            OrderPositionPart part = getMetafile().asOrderPositionPart();
            part.setOrderPartId(orderPartIndex);
            p.getParts().getParts().add(part);
        }

        // The predefined project becomes a property in group 0, with its name as the name and its
        // style id as the value.
        if (getPredefinedProject() != null) {
            p.initProperties();
            OrderPositionProperty prp = new OrderPositionProperty();
            prp.setGroup(0);
            prp.setName(getPredefinedProject().getName());
            prp.setValue(getPredefinedProject().getStyleId());
            p.addProperty(prp);
        }

        // Same reference resolution as in the calculation variant, run after all parts, the
        // metafile included, are numbered; the error message here names only the reference.
        if (p != null && p.getParts() != null && p.getParts().getParts() != null) {
            for (OrderPositionPart r : p.getParts().getParts()) {
                if (r.getReferenceOrderPartId() != null) {
                    boolean found = false;
                    Iterator<OrderPositionPart> it = p.getParts().getParts().iterator();
                    while (it.hasNext()) {
                        OrderPositionPart t = it.next();
                        if (t.getUniqueIdTag() == null) {
                            continue;
                        }

                        if (r.getReferenceOrderPartId().equals(t.getUniqueIdTag())) {
                            if (t.getPositionPage().equals(r.getPositionPage())) {
                                r.setReferenceOrderPartId(t.getOrderPartId());
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        throw new RuntimeException("referenced order part not found: " + r.getReferenceOrderPartId());
                    }
                }
            }
        }
        return p;
    }

    /**
     * Cuts the title to at most 255 characters.
     */
    private String clampTitle(String title) {
        if (title == null) {
            return null;
        }
        // Example: a 300-character title keeps its first 255 characters.
        if (title.length() > 255) {
            return title.substring(0, 255);
        } else {
            return title;
        }
    }
}
