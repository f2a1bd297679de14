package de.brilaro.cewe.wdyppm.v1;

/**
 * The named rectangles of a group: cut (final size), bleed (printed size) and safe (content) for
 * single pages, left and right pages of spreads, the spine of a cover and spawn areas.
 */
public enum PlaneType {
    SinglePageCut, SinglePageBleed, SinglePageSafe,
    LeftPageCut, LeftPageBleed, LeftPageSafe,
    RightPageCut, RightPageBleed, RightPageSafe,
    CoverSpineCut, CoverSpineBleed, CoverSpineSafe,
    Spawn;

    /**
     * The constant of the given name, or null for an unknown or null name.
     */
    public static PlaneType fromString(String name) {
        if (name == null) {
            return null;
        }
        for (PlaneType t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Whether the type has the category, e.g. SinglePageCut is FULL and CUT.
     */
    public boolean is(PlaneCategory category) {
        String n = name();
        switch (category) {
            case FULL:
                return n.startsWith("SinglePage");
            case LEFT:
                return n.startsWith("LeftPage");
            case RIGHT:
                return n.startsWith("RightPage");
            case SPINE:
                return n.startsWith("CoverSpine");
            case SPAWN:
                return this == Spawn;
            case CUT:
                return n.endsWith("Cut");
            case BLEED:
                return n.endsWith("Bleed");
            case SAFE:
                return n.endsWith("Safe");
            default:
                return false;
        }
    }
}
