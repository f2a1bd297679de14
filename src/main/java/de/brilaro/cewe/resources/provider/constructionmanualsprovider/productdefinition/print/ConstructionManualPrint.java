package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a photo print: size in tenths of a millimetre.
 */
@Root(name = "manual")
public class ConstructionManualPrint extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
    @Attribute(name = "width")
    private float widthTenthMm;
    @Attribute(name = "height")
    private float heightTenthMm;
    
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getWidth() {
    return com.brilaro.wdg.Scalar.UnitLength.length(widthTenthMm, com.brilaro.wdg.Scalar.UnitLength.TenthsOfAMillimeter);
    }
    
    public com.brilaro.wdg.Scalar<com.brilaro.wdg.Scalar.UnitLength> getHeight() {
    return com.brilaro.wdg.Scalar.UnitLength.length(heightTenthMm, com.brilaro.wdg.Scalar.UnitLength.TenthsOfAMillimeter);
    }
    
}
