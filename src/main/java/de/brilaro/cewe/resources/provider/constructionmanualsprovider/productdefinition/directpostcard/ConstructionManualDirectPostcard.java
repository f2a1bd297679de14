package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.directpostcard;

public class ConstructionManualDirectPostcard {
}
