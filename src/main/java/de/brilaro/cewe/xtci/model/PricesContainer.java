package de.brilaro.cewe.xtci.model;

/**
 * Something with base prices and (maybe) discount prices by quantity: an article, an add-on, a transfer.
 */
public interface PricesContainer {
    Prices getBasePrices();

    /**
     * @return null when there are none
     */
    Prices getDiscountPrices();
}
