package de.brilaro.cewe.ordertxt.model;

/**
 * The predefined project (template) an order position was made from: its name and style id.
 */
public class TxtPredefinedProject {
    private final String name;
    private final String styleId;

    public TxtPredefinedProject(String name, String styleId) {
        this.name = name;
        this.styleId = styleId;
    }

    public String getName() {
        return name;
    }

    public String getStyleId() {
        return styleId;
    }
}
