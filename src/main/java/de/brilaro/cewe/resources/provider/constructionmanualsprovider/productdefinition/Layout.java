package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A default layout of a product side.
 */
@Root(name = "layout")
public class Layout implements Serializable {
    @Attribute(name = "id")
    private String id;
    @Attribute(name = "side")
    private String side;
    @Attribute(name = "photos")
    private int photos;

    /**
     * The template id of the layout.
     */
    public String getLayoutId() {
        return id;
    }

    /**
     * The side (group id text, e.g. "ImageSide") the layout is for.
     */
    public String getGroupId() {
        return side;
    }

    /**
     * The number of photos the layout places.
     */
    public int getPhotos() {
        return photos;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

}
