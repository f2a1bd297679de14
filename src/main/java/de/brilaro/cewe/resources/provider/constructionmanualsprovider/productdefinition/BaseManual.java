package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

/**
 * What every product's manual has: a version, the densities, the production data and the planes.
 */
public abstract class BaseManual implements Serializable, ProductionDensity {
    @Attribute(name = "version")
    private String version;
    @Element(name = "density")
    private Density density;
    @Element(name = "production")
    private Production production;
    @ElementList(entry = "plane")
    private List<Plane> planes;

    public de.brilaro.core.graphics.Density getProductionDensity() {
    if (density != null) {
    return new de.brilaro.core.graphics.Density(density.getProduction(), de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
    }
    return production.getPrintDensity();
    }
    
    public de.brilaro.core.graphics.Density getYellowAboveDensity() {
    return new de.brilaro.core.graphics.Density(density == null ? 90 / 254.0 : density.getYellowAbove(), de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
    }
    
    public de.brilaro.core.graphics.Density getGreenDensity() {
    return new de.brilaro.core.graphics.Density(density == null ? 90 / 254.0 : density.getGreenAbove(), de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
    }
    
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Density getDensity() {
        return density;
    }

    public void setDensity(Density density) {
        this.density = density;
    }

    public Production getProduction() {
        return production;
    }

    public void setProduction(Production production) {
        this.production = production;
    }

    public List<Plane> getPlanes() {
        return planes;
    }

    public void setPlanes(List<Plane> planes) {
        this.planes = planes;
    }

}
