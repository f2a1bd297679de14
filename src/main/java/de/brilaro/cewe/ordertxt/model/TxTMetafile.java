package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

import java.io.File;

/**
 * The project's own data (archive of the project) sent along with the order as "metafile" part.
 */
public class TxTMetafile extends TxTObject {

    public TxTMetafile(File file) {
        setFile(file);
    }

    /**
     * A file part without position or size.
     */
    @Override
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart part = new OrderPositionPart();
        part.setType("metafile");
        part.setFilename(getFile().getAbsolutePath());
        part.setFilesize((int) getFile().length());
        return part;
    }
}
