/*
 * Turns a project into order positions for calculation by asking the project which generator
 * abstraction it offers. A single-document generator gives a one-element list, and a
 * multiple-document generator gives one position per document, in the order it returns them. Each
 * document goes through asOrderPositionCalculation, the reduced form. A project with neither
 * abstraction makes the call throw a RuntimeException.
 */
package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.ArrayList;
import java.util.List;

public class OrderTxTConverter implements XTCIConverter {


    @Override
    public List<OrderPosition> convert(CWProject<?> p, int globalPositionId) throws Exception {
        OrderTxTModelGenerator gen;
        List<OrderPosition> result;
        // Checked first, so a project offering both abstractions uses the single generator.
        if (p.getAbstraction(OrderTxTModelGenerator.class).isPresent()) {
            gen = p.getAbstraction(OrderTxTModelGenerator.class).get();
            result = new ArrayList<>();
            result.add(gen.convertDocument(globalPositionId).asOrderPositionCalculation());
            return result;
        } else if (p.getAbstraction(OrderTxTMultipleModelGenerator.class).isPresent()) {
            OrderTxTMultipleModelGenerator mGen = p.getAbstraction(OrderTxTMultipleModelGenerator.class).get();
            result = new ArrayList<>();
            for (TxTDocument td : mGen.convertDocument(globalPositionId)) {
                result.add(td.asOrderPositionCalculation());
            }
            return result;
        } else {
            throw new RuntimeException("the projectmanager " + p + " does not support any known abstraction for xtci");
        }
    }
}
