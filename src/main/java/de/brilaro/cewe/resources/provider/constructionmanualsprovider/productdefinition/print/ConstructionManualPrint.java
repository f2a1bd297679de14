package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a photo print: size in tenths of a millimetre.
 */
@Root(name = "manual")
public class ConstructionManualPrint extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
    @Attribute(name = "width")
    private float width;
    @Attribute(name = "height")
    private float height;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

}
