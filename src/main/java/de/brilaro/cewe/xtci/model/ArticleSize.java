package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The format of an article (e.g. a print of 10 x 15 cm), in millimetres.
 */
@Root(name = "size")
public class ArticleSize implements Serializable {
    @Attribute(name = "width")
    private int width;
    @Attribute(name = "height")
    private int height;

    public ArticleSize() {
    }

    public ArticleSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
