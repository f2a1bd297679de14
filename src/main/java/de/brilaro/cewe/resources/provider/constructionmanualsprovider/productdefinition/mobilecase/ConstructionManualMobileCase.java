package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.mobilecase;

import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a mobile phone case.
 */
@Root(name = "manual")
public class ConstructionManualMobileCase extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
}
