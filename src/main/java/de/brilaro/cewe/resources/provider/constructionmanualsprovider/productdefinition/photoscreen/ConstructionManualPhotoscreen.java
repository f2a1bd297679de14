package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen;

import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a photo screen.
 */
@Root(name = "manual")
public class ConstructionManualPhotoscreen extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
}
