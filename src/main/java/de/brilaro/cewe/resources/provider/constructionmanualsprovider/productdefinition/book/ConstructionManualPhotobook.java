package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

public class ConstructionManualPhotobook {
}
