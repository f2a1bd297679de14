package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;

import java.util.List;

/**
 * Turns a project into several order positions (e.g. one per printed page).
 */
public interface OrderTxTMultipleModelGenerator {
    List<TxTDocument> convertDocument(int globalPositionId) throws Exception;

    List<TxTDocument> produceDocument(ProducerContext context, int globalPositionId) throws Exception;
}
