package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster;

public class ConstructionManualPoster {
}
