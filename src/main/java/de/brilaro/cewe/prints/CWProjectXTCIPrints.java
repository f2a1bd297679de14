/*
 * Defines the prints project kind PHOTO_DESK_XTCI, which supplies a PrintsConverter, a
 * PrintsProducer and a postprocessor returning false.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;

public class CWProjectXTCIPrints extends CWProjectAbstractPrints {

    public static final String ID = "PHOTO_DESK_XTCI";

    @Override
    public XTCIConverter createXTCIConverter() {
        return new PrintsConverter();
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        return new PrintsProducer();
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        // All three arguments are ignored, so the result is false for any input.
        return (xtciService, cworkspace, notused) -> false;
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
