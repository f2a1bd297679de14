/*
 * Defines the prints project kind PHOTO_DESK_OMS, whose converter and producer factories throw a
 * RuntimeException and whose postprocessor only returns false.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;

public class CWProjectOMSPrints extends CWProjectAbstractPrints {

    public static final String ID = "PHOTO_DESK_OMS";


    @Override
    public XTCIConverter createXTCIConverter() {
        // Callers asking this kind for a converter get an exception rather than null.
        throw new RuntimeException("not supported");
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        throw new RuntimeException("not supported");
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        return (xtciService, cworkspace, notused) -> false;
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
