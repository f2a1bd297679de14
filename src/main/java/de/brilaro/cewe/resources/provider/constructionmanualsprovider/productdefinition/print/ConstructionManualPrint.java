package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print;

public class ConstructionManualPrint {
}
