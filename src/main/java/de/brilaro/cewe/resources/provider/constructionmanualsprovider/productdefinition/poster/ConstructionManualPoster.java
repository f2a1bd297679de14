package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster;

import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a poster.
 */
@Root(name = "manual")
public class ConstructionManualPoster extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
}
