package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A rectangle in tenths of a millimetre.
 */
@Root(name = "rect")
public class Rect implements Serializable {
    @Attribute(name = "left")
    private float left;
    @Attribute(name = "top")
    private float top;
    @Attribute(name = "width")
    private float width;
    @Attribute(name = "height")
    private float height;

    public float getRight() {
    return left + width;
    }
    
    public float getBottom() {
    return top + height;
    }
    
    public com.brilaro.wdg.RectF asRectF() {
    return new com.brilaro.wdg.RectF(left, top, left + width, top + height);
    }
    
    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

}
