package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The provincial sales tax (cents) the calculation gave.
 */
@Root(name = "provincial_sales_tax")
public class OrderDeclarationProvincialSalesTax implements Serializable {
    @Attribute(name = "price")
    private int price;

    public static OrderDeclarationProvincialSalesTax createFromPrice(int price) {
    OrderDeclarationProvincialSalesTax t = new OrderDeclarationProvincialSalesTax();
    t.price = price;
    return t;
    }
    
    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

}
