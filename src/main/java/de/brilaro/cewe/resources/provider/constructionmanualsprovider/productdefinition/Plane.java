package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * A named plane of a product (cut, bleed, safe area of a page).
 */
@Root(name = "plane")
public class Plane extends Rect {
    @Attribute(name = "id")
    private String planeId;

    public String getPlaneId() {
        return planeId;
    }

    public void setPlaneId(String planeId) {
        this.planeId = planeId;
    }

}
