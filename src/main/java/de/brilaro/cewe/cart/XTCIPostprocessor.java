package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;

/**
 * Lets a project adjust an order declaration before it is sent (e.g. a postcard sets the
 * shipping address of its recipient).
 */
public interface XTCIPostprocessor {
    /**
     * @return true when the declaration was changed
     */
    boolean modifyDeclaration(XTCIService xtciService, CWWorkspace workspace, OrderDeclarationRequest orderDeclarationRequest)
            throws Exception;
}
