package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a folded or flat card.
 */
@Root(name = "manual")
public class ConstructionManualCard extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
    @Attribute(name = "simplex", boolNumber = true)
    private boolean simplexType;

    public boolean isSimplexType() {
    return simplexType;
    }
    
    public boolean getSimplexType() {
        return simplexType;
    }

    public void setSimplexType(boolean simplexType) {
        this.simplexType = simplexType;
    }

}
