package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import std.datasource.abstractions.dao.Id;

import java.util.Arrays;

/**
 * The image content of an area: the image's id, the matrix mapping image pixels into the area
 * (9 values, row major, as text "a;b;c;...") and the image's pixel size, from which the DPI of the
 * placed image follows.
 */
@Root(name = "image")
public class AreaImage extends AreaAbstraction {
    private static final float[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    @Attribute
    private String src;
    @Attribute
    private String matrix;
    @Attribute
    private int imageWidth;
    @Attribute
    private int imageHeight;
    /**
     * The effects (filters) applied to the image, in order; none when null.
     */
    private transient java.util.List<com.brilaro.wdg.filter.FilterSettings> effects;
    /**
     * The effects as the document keeps them: a JSON array of their settings, each with the filterId of its filter.
     */
    @Attribute(name = "effects")
    private String savedEffects;

    static {
        // saved effects are read back into the settings of the filters registered by their ids
        com.brilaro.wdg.filter.effects.Effects.registerAll();
    }

    AreaImage() {
    }

    @Override
    AreaImage copy() {
        AreaImage r = new AreaImage();
        r.src = src;
        r.matrix = matrix;
        r.imageWidth = imageWidth;
        r.imageHeight = imageHeight;
        r.effects = effects == null ? null : new java.util.ArrayList<>(effects);
        r.savedEffects = savedEffects;
        return r;
    }

    public Id getImage() {
        return toId(src);
    }

    /**
     * Setting another image resets matrix and image size.
     */
    public void setImage(Id image) {
        String n = fromId(image);
        if (n == null ? src != null : !n.equals(src)) {
            matrix = null;
            imageWidth = 0;
            imageHeight = 0;
        }
        src = n;
    }

    public void setImage(Id image, int width, int height) {
        setImage(image);
        imageWidth = width;
        imageHeight = height;
    }

    public boolean isEmpty() {
        return src == null;
    }

    /**
     * Copies the 9 matrix values into dst; the identity when none is set.
     */
    public void getImageMatrix(float[] dst) {
        float[] v = IDENTITY;
        if (matrix != null) {
            String[] parts = matrix.split(";");
            v = new float[9];
            for (int i = 0; i < 9; i++) {
                v[i] = Float.parseFloat(parts[i]);
            }
        }
        System.arraycopy(v, 0, dst, 0, 9);
    }

    public void setImageMatrix(float[] values) {
        if (values == null) {
            matrix = null;
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(values[i]);
        }
        matrix = sb.toString();
    }

    public java.util.List<com.brilaro.wdg.filter.FilterSettings> getImageEffects() {
        if (effects == null && savedEffects != null) {
            java.util.List<com.brilaro.wdg.filter.FilterSettings> read = new java.util.ArrayList<>();
            de.brilaro.core.json.JSONArray all = new de.brilaro.core.json.JSONArray(savedEffects);
            for (int i = 0; i < all.length(); i++) {
                de.brilaro.core.json.JSONObject o = all.getJSONObject(i);
                com.brilaro.wdg.filter.Template<?> t = com.brilaro.wdg.filter.ImageFilterFactory.getFilter(o.optString("filterId", null))
                        .getTemplates().get(0);
                read.add(de.brilaro.property.Properties.readJson(t.getSettingsClass(), o));
            }
            effects = read;
        }
        return effects;
    }

    public void setImageEffects(java.util.List<com.brilaro.wdg.filter.FilterSettings> effects) {
        this.effects = effects;
        if (effects == null || effects.isEmpty()) {
            savedEffects = null;
            return;
        }
        de.brilaro.core.json.JSONArray all = new de.brilaro.core.json.JSONArray();
        for (com.brilaro.wdg.filter.FilterSettings e : effects) {
            all.put(new de.brilaro.core.json.JSONObject(e.toString()).put("filterId", e.filterId().get()));
        }
        savedEffects = all.toString();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * The resolution of the image as placed: image pixels per inch of the area's width (the document
     * unit is 1/10 mm). The horizontal scale of the matrix gives the area units per image pixel;
     * without a known image size the scale alone decides. 0 without an image.
     */
    public float getDPI() {
        if (src == null) {
            return 0;
        }
        float[] m = new float[9];
        getImageMatrix(m);
        float scale = (float) Math.hypot(m[0], m[3]);
        if (scale <= 0) {
            return 0;
        }
        // one image pixel covers 'scale' tenths of a millimeter; 254 tenths make an inch
        return 254f / scale;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(src).update(matrix).update(imageWidth).update(imageHeight).update(savedEffects);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        AreaImage a = (AreaImage) o;
        return java.util.Objects.equals(src, a.src) && java.util.Objects.equals(matrix, a.matrix)
                && imageWidth == a.imageWidth && imageHeight == a.imageHeight
                && java.util.Objects.equals(savedEffects, a.savedEffects);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(src, matrix, imageWidth, imageHeight, savedEffects);
    }

    @Override
    public String toString() {
        return "AreaImage(" + src + ", " + (matrix == null ? Arrays.toString(IDENTITY) : matrix) + ")";
    }
}
