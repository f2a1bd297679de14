package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;



/**
 * The densities a product is printed and checked with.
 */
public interface ProductionDensity {
    de.brilaro.core.graphics.Density getProductionDensity();
    
    de.brilaro.core.graphics.Density getYellowAboveDensity();
    
    de.brilaro.core.graphics.Density getGreenDensity();
}
