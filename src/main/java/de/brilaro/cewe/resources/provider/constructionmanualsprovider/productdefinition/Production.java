package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Production data of a manual: print density, page size and margins, page steps.
 */
@Root(name = "production")
public class Production implements Serializable {
    @Attribute(name = "printDensity")
    private double printDensityDpi;
    @Element(name = "page")
    private Page page;
    @Element(name = "pages")
    private Pages pages;

    public de.brilaro.core.graphics.Density getPrintDensity() {
    return new de.brilaro.core.graphics.Density(printDensityDpi, de.brilaro.core.graphics.Density.UnitDensity.DotsPerInch);
    }
    
    /**
    * Page size and margins in tenths of a millimetre.
    */
    @Root(name = "page")
    public static class Page implements Serializable {
    @Attribute
    private float width;
    @Attribute
    private float height;
    @Attribute
    private float minWidth;
    @Attribute
    private float maxWidth;
    @Attribute
    private float safeMarginHorizontal;
    @Attribute
    private float safeMarginVertical;
    @Attribute
    private float bleedMarginHorizontal;
    @Attribute
    private float bleedMarginVertical;
    
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getWidth() { return length(width); }
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getHeight() { return length(height); }
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getMinWidth() { return length(minWidth); }
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getMaxWidth() { return length(maxWidth); }
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getSafeMarginHorizontal() { return length(safeMarginHorizontal); }
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getSafeMarginVertical() { return length(safeMarginVertical); }
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getBleedMarginHorizontal() { return length(bleedMarginHorizontal); }
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getBleedMarginVertical() { return length(bleedMarginVertical); }

    private static com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> length(float tenthsOfAMillimeter) {
        return com.brilaro.wdg.Scalar.UnitLength.length(tenthsOfAMillimeter, com.brilaro.wdg.Scalar.UnitLength.TenthsOfAMillimeter);
    }
    }
    
    /**
    * Page counts of a book: the number of single pages added or removed in one step.
    */
    @Root(name = "pages")
    public static class Pages implements Serializable {
    @Attribute
    private int stepsSinglePages;
    @Attribute
    private int min;
    @Attribute
    private int max;
    
    public int getStepsSinglePages() { return stepsSinglePages; }
    public void setStepsSinglePages(int steps) { stepsSinglePages = steps; }
    public int getMinSinglePages() { return min; }
    public int getMaxSinglePages() { return max; }
    }
    
    public double getPrintDensityDpi() {
        return printDensityDpi;
    }

    public void setPrintDensityDpi(double printDensityDpi) {
        this.printDensityDpi = printDensityDpi;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Pages getPages() {
        return pages;
    }

    public void setPages(Pages pages) {
        this.pages = pages;
    }

}
