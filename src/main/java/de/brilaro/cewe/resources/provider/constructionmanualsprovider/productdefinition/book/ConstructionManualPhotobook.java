package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;


/**
 * Manual of a photo book; the page step follows the article's.
 */
@Root(name = "manual")
public class ConstructionManualPhotobook extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
    private transient boolean spineAdjusted;
    @Element(name = "design")
    private Design design;

    /**
     * The book's design settings: what the assistant lays out per page.
     */
    @Root(name = "design")
    public static class Design implements Serializable {
        @Element(name = "assistent")
        private Assistent assistent;

        public Assistent getAssistent() {
            return assistent;
        }
    }

    @Root(name = "assistent")
    public static class Assistent implements Serializable {
        @Element(name = "imagesPerPage")
        private ImagesPerPage imagesPerPage;

        public ImagesPerPage getImagesPerPage() {
            return imagesPerPage;
        }
    }

    /**
     * How many photos the assistant puts on a page: by default, and at most.
     */
    @Root(name = "imagesPerPage")
    public static class ImagesPerPage implements Serializable {
        @Attribute
        private float defaultImages;
        @Attribute
        private float maxImages;

        public float getDefaultImages() {
            return defaultImages;
        }

        public float getMaxImages() {
            return maxImages;
        }
    }

    public Design getDesign() {
        return design;
    }
    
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
