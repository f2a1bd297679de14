package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen;

public class ConstructionManualPhotoscreen {
}
