package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative;

import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a creative print.
 */
@Root(name = "manual")
public class ConstructionManualPrintCreative extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
}
