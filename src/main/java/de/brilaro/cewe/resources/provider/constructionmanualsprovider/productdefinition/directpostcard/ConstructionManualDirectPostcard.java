package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * Manual of a postcard sent directly: planes, default layouts and the reserved address and stamp areas.
 */
@Root(name = "manual")
public class ConstructionManualDirectPostcard extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
    @ElementList(entry = "layout")
    private List<de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout> layouts;
    @Element(name = "areaReservedDPost")
    private de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect areaReservedDPost;
    @Element(name = "areaStampInner")
    private de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect areaStampInner;
    @Element(name = "areaStampOuter")
    private de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect areaStampOuter;
    @Element(name = "areaAddress")
    private de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect areaAddress;
    @Element(name = "verticalSeparator")
    private VerticalSeparator verticalSeparator;
    @Element(name = "defaultPhotoCount")
    private DefaultPhotoCount defaultPhotoCount;

    /**
     * The x position of the line between message and address on the address side.
     */
    @Root(name = "verticalSeparator")
    public static class VerticalSeparator implements java.io.Serializable {
        /** In tenths of a millimetre. */
        @Attribute
        private float value;

        public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getValue() {
            return com.brilaro.wdg.Scalar.UnitLength.length(value, com.brilaro.wdg.Scalar.UnitLength.TenthsOfAMillimeter);
        }
    }

    /**
     * The number of photos a new postcard shows on the front (image side) and on the back.
     */
    @Root(name = "defaultPhotoCount")
    public static class DefaultPhotoCount implements java.io.Serializable {
        @Attribute
        private int front;
        @Attribute
        private int back;

        public Integer getFront() {
            return front;
        }

        public Integer getBack() {
            return back;
        }
    }

    public VerticalSeparator getVerticalSeparator() {
        return verticalSeparator;
    }

    public DefaultPhotoCount getDefaultPhotoCount() {
        return defaultPhotoCount;
    }

    public List<de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout> getLayouts() {
        return layouts;
    }

    public void setLayouts(List<de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout> layouts) {
        this.layouts = layouts;
    }

    public de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect getAreaReservedDPost() {
        return areaReservedDPost;
    }

    public void setAreaReservedDPost(de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect areaReservedDPost) {
        this.areaReservedDPost = areaReservedDPost;
    }

    public de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect getAreaStampInner() {
        return areaStampInner;
    }

    public void setAreaStampInner(de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect areaStampInner) {
        this.areaStampInner = areaStampInner;
    }

    public de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect getAreaStampOuter() {
        return areaStampOuter;
    }

    public void setAreaStampOuter(de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect areaStampOuter) {
        this.areaStampOuter = areaStampOuter;
    }

    public de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect getAreaAddress() {
        return areaAddress;
    }

    public void setAreaAddress(de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Rect areaAddress) {
        this.areaAddress = areaAddress;
    }

}
