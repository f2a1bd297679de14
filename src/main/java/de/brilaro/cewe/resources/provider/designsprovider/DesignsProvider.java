package de.brilaro.cewe.resources.provider.designsprovider;

import std.datasource.abstractions.dao.Path;

/**
 * Designs (card designs) of the resource set.
 */
public interface DesignsProvider {

    /**
     * A design stored under designs/elements/&lt;id&gt;: its id, folder, the product it is for and
     * its design element.
     */
    interface DesignDefinition {
        String getDesignId();

        Path getDesignPath();

        int getSupportedProduct();

        int getDesignElementId();
    }
}
