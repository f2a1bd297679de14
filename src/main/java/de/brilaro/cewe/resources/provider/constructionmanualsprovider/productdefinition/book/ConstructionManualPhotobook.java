package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a photo book; the page step follows the article's.
 */
@Root(name = "manual")
public class ConstructionManualPhotobook extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
    private transient boolean spineAdjusted;
    
    public boolean isSpineAdjusted() {
    return spineAdjusted;
    }
    
    /**
    * Takes the article's page step as the book's step of single pages.
    */
    public void setPageStep(de.brilaro.cewe.xtci.model.Article article) {
    if (getProduction() != null && getProduction().getPages() != null) {
    getProduction().getPages().setStepsSinglePages(article.getPageStep());
    }
    spineAdjusted = true;
    }
    
}
