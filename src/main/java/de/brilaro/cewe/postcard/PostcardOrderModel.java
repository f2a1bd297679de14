package de.brilaro.cewe.postcard;

import de.brilaro.cewe.xtci.model.Address;

/**
 * The order model of a postcard: the address it is sent to.
 */
public interface PostcardOrderModel {
    /**
     * The recipient entered on the address side, null while the address side shows the
     * placeholder address.
     */
    Address getShippingAddress();
}
