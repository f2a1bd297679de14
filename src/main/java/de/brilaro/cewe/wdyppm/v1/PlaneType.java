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

    public PlaneCategory getCategory() {
        String n = name();
        if (n.endsWith("Cut")) {
            return PlaneCategory.Cut;
        } else if (n.endsWith("Bleed")) {
            return PlaneCategory.Bleed;
        } else if (n.endsWith("Safe")) {
            return PlaneCategory.Safe;
        }
        return PlaneCategory.Other;
    }
}
