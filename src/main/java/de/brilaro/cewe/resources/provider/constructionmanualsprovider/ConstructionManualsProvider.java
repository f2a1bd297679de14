package de.brilaro.cewe.resources.provider.constructionmanualsprovider;

public interface ConstructionManualsProvider {
}
