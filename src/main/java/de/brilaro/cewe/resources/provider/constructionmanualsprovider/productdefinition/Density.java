package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

public class Density {
}
