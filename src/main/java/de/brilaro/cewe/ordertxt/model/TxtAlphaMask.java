package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

/**
 * An alpha mask (grayscale JPEG) that clips the object it refers to (refObject).
 */
public class TxtAlphaMask extends TxTObject {

    /**
     * The mask's part: its file and the part it clips, whose place it takes (the producer gives a mask no place).
     */
    @Override
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart part = new OrderPositionPart();
        part.setType(getXTCIType().getId());
        part.setFilename(getFile().getAbsolutePath());
        part.setFilesize((int) getFile().length());
        part.setReferenceOrderPartId(getRefObject());
        return part;
    }
}
