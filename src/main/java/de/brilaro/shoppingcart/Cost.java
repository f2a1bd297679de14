package de.brilaro.shoppingcart;

import de.brilaro.core.i18n.Money;

/**
 * An amount with its net and gross value.
 */
public interface Cost {
    Money getNet();

    Money getGross();

    /**
     * The share of value added tax, e.g. 0.19.
     */
    double getVATShare();
}
