package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Densities in dots per tenth of a millimetre: the print density and the limits below which an image shows yellow or green.
 */
@Root(name = "density")
public class Density implements Serializable {
    @Attribute(name = "production")
    private float production;
    @Attribute(name = "yellowAbove")
    private double yellowAbove;
    @Attribute(name = "greenAbove")
    private double greenAbove;

    public float getProduction() {
        return production;
    }

    public void setProduction(float production) {
        this.production = production;
    }

    public double getYellowAbove() {
        return yellowAbove;
    }

    public void setYellowAbove(double yellowAbove) {
        this.yellowAbove = yellowAbove;
    }

    public double getGreenAbove() {
        return greenAbove;
    }

    public void setGreenAbove(double greenAbove) {
        this.greenAbove = greenAbove;
    }

}
