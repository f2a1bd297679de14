package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative;

public class ConstructionManualPrintCreative {
}
