package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;

/**
 * Turns a project into one order position: a light document for price calculation and the full
 * document with produced files for the order.
 */
public interface OrderTxTModelGenerator {
    TxTDocument convertDocument(int globalPositionId) throws Exception;

    TxTDocument produceDocument(ProducerContext context, int globalPositionId) throws Exception;
}
