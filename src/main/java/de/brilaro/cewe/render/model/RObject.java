package de.brilaro.cewe.render.model;

/**
 * An area prepared for rendering: its rectangle on the page (in document units, 1/10 mm) and its
 * rotation in degrees about its centre.
 */
public class RObject {
    private final String id;
    private final float left;
    private final float top;
    private final float width;
    private final float height;
    private final float rotation;

    public RObject(String id, float left, float top, float width, float height, float rotation) {
        this.id = id;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public String getId() {
        return id;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getRotation() {
        return rotation;
    }
}
