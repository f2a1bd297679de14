package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The sales tax (cents) the calculation gave, declared back with the order.
 */
@Root(name = "sales_tax")
public class OrderDeclarationSalesTax implements Serializable {
    @Attribute(name = "price")
    private int price;

    public static OrderDeclarationSalesTax createFromPrice(int price) {
    OrderDeclarationSalesTax t = new OrderDeclarationSalesTax();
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
