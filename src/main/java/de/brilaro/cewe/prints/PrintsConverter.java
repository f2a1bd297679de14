/*
 * Turns a project's prints abstraction into order positions, one per print in list order, each
 * carrying the print's article id and its quantity scaled by the requested order quantity.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.ArrayList;
import java.util.List;

public class PrintsConverter implements XTCIConverter {
    @Override
    public List<OrderPosition> convert(CWProject<?> project, int quantity) throws Exception {
        PrintsOrderModel printsModel = project.getAbstraction(PrintsOrderModel.class).get();

        List<PrintsOrderModel.OrderAbsModelPrint> prints = printsModel.getPrints();
        List<OrderPosition> result = new ArrayList<>(prints.size());

        for (PrintsOrderModel.OrderAbsModelPrint print : prints) {
            OrderPosition pos = new OrderPosition();
            pos.setArtId(print.getArticleId());
            // The print's own quantity is multiplied by the overall quantity, so 3 copies of a
            // print ordered twice yield 6.
            pos.setQuantity(print.getQuantity() * quantity);

            result.add(pos);
        }

        return result;
    }
}
