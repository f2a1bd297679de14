package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.mobilecase;

public class ConstructionManualMobileCase {
}
