package de.brilaro.cewe.cart;

import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.List;

/**
 * intermediate producer to convert from a concrete CWProject right into an XTCI Orderposition
 */
public interface XTCIProducer {

    /**
     * Called once per cart order with that order's count. Every returned position must have an
     * article id above 0, or production of the cart fails.
     */
    List<OrderPosition> produce(ProducerContext ctx, int count) throws Exception;

}
