package de.brilaro.cewe.resources;

import std.Features;

/**
 * Flags of the resources library.
 */
public enum FeaturesResources implements Features.Feature {
    /**
     * Layout filtering queries the "layouts" table of the wiz store instead of the resource
     * database.
     */
    USE_WIZ_DB_LAYOUT_FILTER;

    @Override
    public boolean isActive() {
        return Features.isActive(this);
    }
}
