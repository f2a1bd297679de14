package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.xtci.enums.DeliveryType;

import java.util.Map;

/**
 * Takes the cart models calculated for each delivery type the cart allows.
 */
public interface DeliveryUpdatedConsumer {
    void updateDelivery(Map<DeliveryType, ModelCart> models);
}
