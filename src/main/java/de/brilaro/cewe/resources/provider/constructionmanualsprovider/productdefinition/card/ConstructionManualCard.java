package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card;

public class ConstructionManualCard {
}
