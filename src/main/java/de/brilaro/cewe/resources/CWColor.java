package de.brilaro.cewe.resources;

/**
 * A colour offered as a background: its ARGB value and its name.
 */
public class CWColor {
    private final int color;
    private final String name;

    public CWColor(int color, String name) {
        this.color = color;
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }
}
