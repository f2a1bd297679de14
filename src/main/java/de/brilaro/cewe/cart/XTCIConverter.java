package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.List;

/**
 * converts a CWProject into the XTCI OrderPosition model
 */
public interface XTCIConverter {
    /**
     * Turns the project into positions for the given count.
     */
    List<OrderPosition> convert(CWProject<?> project, int count) throws Exception;
}
